/*
 * On writing, a value is wrapped in an object with its runtime class name under "type" and its own
 * JSON under "data". On reading, the named class is resolved and "data" is deserialized as that
 * class. This lets fields declared as an interface or base type come back as their concrete class.
 */
package org.calvanix.autodonotdisturb.util2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.calvanix.autodonotdisturb.time.Days;

public class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private JsonElement getMember(JsonObject object, String name) {
        JsonElement el = object.get(name);
        if(el == null) {
            throw new JsonParseException("no '" + name + "' member found in what was expected to be an interface wrapper");
        }
        return el;
    }

    private Type resolveType(JsonElement el) {
        try {
            // Both names resolve to Days.DayList without a class lookup. Any other name must be a
            // loadable class, or JsonParseException is thrown.
            if(el.getAsString().equals("org.calvanix.autodonotdisturb.time.Days$a") 
                    || el.getAsString().equals("org.calvanix.autodonotdisturb.time.Days$DayList")) {
                return Days.DayList.class;
            } else {
                return Class.forName(el.getAsString());
            }

        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Input must be a JSON object. A missing "type" or "data" member throws JsonParseException
        // to the caller.
        JsonObject object = (JsonObject) json;
        JsonElement type = this.getMember(object, "type");
        JsonElement data = this.getMember(object, "data");

        Type trueType;
        try {
            trueType = this.resolveType(type);
        } catch(JsonParseException ex) {
            // An unknown class name yields null instead of an exception.
            return null;
        }

        return context.deserialize(data, trueType);
    }

    @Override
    public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {
        JsonObject out = new JsonObject();
        // getName gives the binary name, with $ for nested classes, which Class.forName accepts on
        // reading.
        out.addProperty("type", object.getClass().getName());
        out.add("data", context.serialize(object));
        return out;
    }
}
