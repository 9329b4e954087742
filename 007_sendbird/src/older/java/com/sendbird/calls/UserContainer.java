/*
 * Declares a source for the current User as its single operation.
 */
package com.sendbird.calls;

interface UserContainer {
    User getCurrentUser();
}
