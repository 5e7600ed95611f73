package io.elrorio.sdk.android.janus.janus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.elrorio.internal.AbstractProtocolMessage;

/**
 * Base class for protocol messages that are serialized to JSON with Gson; only fields
 * annotated with {@code @Expose} are included.
 */
abstract public class JSONProtocolMessage extends AbstractProtocolMessage {


    public JSONProtocolMessage(boolean isIdentifying) {
        super(isIdentifying);
    }

    public static Gson buildGson() {

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();

        return builder.create();
    }

    /**
     * Serializes this message, subclass fields included, through a fresh Gson.
     */
    public String toJson(){
        return buildGson().toJson(this);
    }
}
