/*
 * Models a Janus "error" message, either parsed from JSON or built from a success or event reply
 * that carried an error code or text, keeping that reply's transaction and session id.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JanusErrorMessage extends JanusBaseProtocolMessage {

    public static final String ERROR_TYPE = "error";


    @SerializedName("error")
    @Expose
    private Error error = null;


    /**
     * Returns null when the message has no error object, otherwise its code, which may itself be
     * null.
     */
    public Integer getErrorCode() {
        if(error == null)
            return null;

        return Error.code(error);
    }


    public JanusErrorMessage() {
        super(ERROR_TYPE);
    }


    public JanusErrorMessage(String transaction) {
        super(ERROR_TYPE, transaction);
    }

    public JanusErrorMessage(String transaction, Long sessionId) {
        super(ERROR_TYPE, transaction, sessionId);
    }

    /**
     * Copies transaction and session id from the parent, so the result identifies with the same
     * transaction and session, and wraps the parent's code and text in a new Error.
     */
    public JanusErrorMessage(JanusSuccessMessage parent) {
        super(ERROR_TYPE, parent.getTransaction(), parent.getSessionId());
        error = new Error(parent.getErrorCode(), parent.getError());
    }


    public JanusErrorMessage(JanusEventMessage parent) {
        super(ERROR_TYPE, parent.getTransaction(), parent.getSessionId());
        error = new Error(parent.getErrorCode(), parent.getErrorMessage());
    }


    public static class Error {
        @SerializedName("code")
        @Expose
        private Integer code;
        @SerializedName("reason")
        @Expose
        private String reason;

        public Error(Integer code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public static Integer code(Error e) {
            return e.code;
        }

        /**
         * Compares only the code: errors with equal codes but different reasons are equal, and two
         * null codes are equal.
         */
        @Override
        public boolean equals(Object other) {
            if(!(other instanceof Error))
                return false;

            if(code == null && ((Error) other).code == null) {
                return true;
            }
            return code != null && code.equals(((Error) other).code);
        }

        @Override
        public String toString() {
            return "code: "+code+"  reason: "+reason;
        }
    }


    @Override
    public String toString() {
        boolean identifying = this.isIdentifying();
        refresh();
        return "    Message{"+this.getClass().getSimpleName()+"} (identifying: "+identifying+", comparator: null):\n" +
                "    janus: error" +
                "\nError: " + error;
    }
}
