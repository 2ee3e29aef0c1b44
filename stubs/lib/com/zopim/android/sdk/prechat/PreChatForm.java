/*
 * Stand-in for the Zopim chat SDK's PreChatForm: which fields a guest fills in before a chat.
 */
package com.zopim.android.sdk.prechat;

import java.util.LinkedHashMap;
import java.util.Map;

public class PreChatForm {

    public enum Field { NOT_REQUIRED, OPTIONAL_EDITABLE, REQUIRED_EDITABLE }

    private final Map<String, Field> fields;

    private PreChatForm(Map<String, Field> fields) {
        this.fields = fields;
    }

    /** The form's fields by name (name, phoneNumber, department, message), in the order given. */
    public Map<String, Field> getFields() {
        return fields;
    }

    public static class Builder {
        private final Map<String, Field> fields = new LinkedHashMap<>();

        public Builder name(Field field) {
            fields.put("name", field);
            return this;
        }

        public Builder phoneNumber(Field field) {
            fields.put("phoneNumber", field);
            return this;
        }

        public Builder department(Field field) {
            fields.put("department", field);
            return this;
        }

        public Builder message(Field field) {
            fields.put("message", field);
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(fields);
        }
    }
}
