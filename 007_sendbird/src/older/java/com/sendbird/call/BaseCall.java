/*
 * Empty abstract base type for calls; it declares no members.
 */
package com.sendbird.call;

abstract class BaseCall {
}
