/*
 * Empty package-private abstract base class for call types, declaring no members.
 */
package com.sendbird.calls;

abstract class BaseCall {}
