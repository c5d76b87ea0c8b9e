package kd.hr.hbss.formplugin.web;

import host.Host;

/**
 * Test records given as lines "entity {json}", stored through the host; and the records more than one area's tests
 * stand on.
 */
public final class TestRecords {
    /** The root admin org 100000 that the admin-org trees start from, with its structure row. */
    public static final String ROOT_ADMIN_ORG = """
        haos_adminorg {"id": 100000, "number": "G", "name": "集团", "enable": "1", "adminorgtype": 1010}
        haos_adminstruct {"id": 913000, "adminorg": 100000, "longnumber": "G", "isleaf": false}
        """;

    private TestRecords() {
    }

    /** Stores each line "entity {json}" of the text. */
    public static void store(String lines) {
        // Each line is split once, at its first whitespace, into the entity key and the json,
        // which may itself contain spaces. An interior blank line or a line with one word leaves
        // no parts[1] and throws.
        for (String line : lines.strip().split("\\n")) {
            String[] parts = line.strip().split("\\s+", 2);
            Host.storeData(parts[0], parts[1]);
        }
    }
}
