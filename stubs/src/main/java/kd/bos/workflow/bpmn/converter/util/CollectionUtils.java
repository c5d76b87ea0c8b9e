// Stand-in for the workflow module's collection helpers.
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
