// Stand-in for Firebase Firestore's Query: reads the documents of one collection of the in-process
// database, optionally ordered by fields (documents lacking an ordered field are left out, as the real
// service does).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore db;
    final String path;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;

    Query(FirebaseFirestore db, String path) {
        this(db, path, new ArrayList<String>(), new ArrayList<Direction>());
    }

    private Query(FirebaseFirestore db, String path, List<String> orderFields, List<Direction> orderDirections) {
        this.db = db;
        this.path = path;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(field);
        directions.add(direction);
        return new Query(db, path, fields, directions);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : db.readAll(path)) {
            boolean hasAll = true;
            for (String field : orderFields) {
                if (DocumentSnapshot.lookup(e.getValue(), field) == DocumentSnapshot.MISSING) {
                    hasAll = false;
                }
            }
            if (hasAll) {
                docs.add(new QueryDocumentSnapshot(new DocumentReference(db, path, e.getKey()), e.getValue()));
            }
        }
        if (!orderFields.isEmpty()) {
            Collections.sort(docs, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    for (int i = 0; i < orderFields.size(); i++) {
                        int c = compareValues(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
                        if (c != 0) {
                            return orderDirections.get(i) == Direction.DESCENDING ? -c : c;
                        }
                    }
                    // ties go by document id, in the direction of the last ordering
                    int c = a.getId().compareTo(b.getId());
                    return orderDirections.get(orderDirections.size() - 1) == Direction.DESCENDING ? -c : c;
                }
            });
        }
        return StubTasks.answer(new QuerySnapshot(docs));
    }

    // Values of different kinds order as null < boolean < number < date < string < others.
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        switch (ra) {
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return ((Long) a).compareTo((Long) b);
                }
                // Double.compare puts NaN above every number here, whereas Firestore orders NaN
                // below all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            // Values of rank 5 (lists, maps and any other kind) all tie here, whereas Firestore
            // orders them further by type and content.
            default:
                return 0;
        }
    }
}
