/**
 * Exports the Gson packages under the com.sendbird.calls.shadow prefix; modules that read this one
 * also read java.sql.
 */
module com.google.gson {
    requires transitive java.sql;
    exports com.sendbird.calls.shadow.com.google.gson;
    exports com.sendbird.calls.shadow.com.google.gson.annotations;
    exports com.sendbird.calls.shadow.com.google.gson.reflect;
    exports com.sendbird.calls.shadow.com.google.gson.stream;
}
