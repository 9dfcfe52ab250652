/*
 * Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here): a query on the
 * in-memory store of FirebaseFirestore. Equality filters are ANDed (typed equality; a document without the field
 * doesn't match). orderBy leaves out documents without the field and orders values as Firestore does: by type
 * (null < boolean < number < date < string < others), then by value, then by document id in the same direction.
 * Without orderBy, document-id order.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore store;
    final String collection;
    private final List<Object[]> filters; // {field, value}
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore store, String collection, List<Object[]> filters, String orderField, Direction direction) {
        this.store = store;
        this.collection = collection;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, value});
        return new Query(store, collection, more, orderField, direction);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(store, collection, filters, field, direction);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : store.documents(collection).entrySet()) {
            if (matches(document.getValue())) {
                documents.add(new DocumentSnapshot(document.getKey(), document.getValue()));
            }
        }
        if (orderField != null) {
            documents.sort((a, b) -> {
                int c = compare(a.get(orderField), b.get(orderField));
                if (c == 0) {
                    c = a.getId().compareTo(b.getId());
                }
                return direction == Direction.DESCENDING ? -c : c;
            });
        }
        return FirebaseFirestore.complete(new QuerySnapshot(documents), null);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            if (!data.containsKey(filter[0]) || !Objects.equals(data.get(filter[0]), filter[1])) {
                return false;
            }
        }
        return orderField == null || data.containsKey(orderField);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof Date ? 3 : value instanceof String ? 4 : 5;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || rank(a) == 5) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
