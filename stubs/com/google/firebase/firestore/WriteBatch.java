/*
 * Stand-in for com.google.firebase.firestore.WriteBatch (firebase-firestore is not served here): writes to the
 * in-memory store of FirebaseFirestore, applied all or nothing on commit. An update of a document that doesn't
 * exist (nor is set earlier in the batch) fails the whole commit with a FirebaseFirestoreException (NOT_FOUND).
 * set replaces the document with the fields of a Map, or of a POJO as Firestore maps one: its public fields and
 * its public no-argument getX()/isX() methods, named X with the leading run of capitals lower-cased
 * (getOffer_desc -> "offer_desc", getUserId -> "userId"); values are stored as they are (String, Date, null).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WriteBatch {

    private static class Write {
        final DocumentReference reference;
        final Map<String, Object> fields;
        final boolean replace;

        Write(DocumentReference reference, Map<String, Object> fields, boolean replace) {
            this.reference = reference;
            this.fields = fields;
            this.replace = replace;
        }
    }

    private final FirebaseFirestore store;
    private final List<Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore store) {
        this.store = store;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new Write(documentRef, fields(data), true));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        writes.add(new Write(documentRef, fields, false));
        return this;
    }

    public Task<Void> commit() {
        Set<String> setHere = new HashSet<>();
        for (Write write : writes) {
            String path = write.reference.collection + "/" + write.reference.id;
            if (write.replace) {
                setHere.add(path);
            } else if (!setHere.contains(path)
                    && !store.documents(write.reference.collection).containsKey(write.reference.id)) {
                return FirebaseFirestore.complete(null,
                        new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
        }
        for (Write write : writes) {
            Map<String, Map<String, Object>> documents = store.documents(write.reference.collection);
            if (write.replace) {
                documents.put(write.reference.id, new HashMap<>(write.fields));
            } else {
                documents.get(write.reference.id).putAll(write.fields);
            }
        }
        return FirebaseFirestore.complete(null, null);
    }

    private static Map<String, Object> fields(Object data) {
        Map<String, Object> fields = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                fields.put((String) entry.getKey(), entry.getValue());
            }
            return fields;
        }
        try {
            for (Field field : data.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true); // a POJO class need not be public
                    fields.put(field.getName(), field.get(data));
                }
            }
            for (Method method : data.getClass().getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || method.getParameterCount() > 0
                        || Modifier.isStatic(method.getModifiers()) || method.getReturnType() == void.class
                        || method.getDeclaringClass() == Object.class || method.isBridge()) {
                    continue;
                }
                char[] property = name.substring(prefix).toCharArray();
                for (int i = 0; i < property.length && Character.isUpperCase(property[i]); i++) {
                    property[i] = Character.toLowerCase(property[i]);
                }
                method.setAccessible(true);
                fields.put(new String(property), method.invoke(data));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return fields;
    }
}
