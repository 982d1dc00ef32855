/*
 * Supplies a fixed catalog of ready-made test messages that a channel editor can offer. Each
 * message is paired with a display group, a label, the inbound data type it is meant for, a note,
 * its body and a flag for binary content. The catalog is built once, when the class is first
 * initialized, as an unmodifiable list of immutable Sample objects, so every caller shares the
 * same instances and none can alter them. Callers filter that list by passing an inbound type
 * string to matches, and read group and name to label or arrange what they show. There is no state
 * beyond that list and no required order of calls.
 */
package com.solvelix.connect.client.ui.editors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Final, with only static members and a private constructor, so it serves as a holder for the
 * shared list and is never instantiated. The list is created during class initialization, on the
 * first use of the class, and the JVM guarantees that step runs once even when several threads
 * touch the class together.
 */
public final class ChannelTestSamples {

    /**
     * Private and empty so other classes cannot create an instance; no code in this class calls it
     * either.
     */
    private ChannelTestSamples() {
    }

    /**
     * Declared static so a Sample carries no reference to an enclosing instance, which matters
     * because the enclosing class is never instantiated. Both constructors are private, yet the
     * list initializer can still call them because Java lets an enclosing class reach the private
     * members of its nested classes. Code elsewhere can read samples but cannot create new ones.
     * Every field is public and final, so a sample cannot change after construction and can be
     * shared across all readers of the list.
     */
    public static final class Sample {

        /**
         * Display label for clustering, not a lookup key. Many entries share one value, and it is
         * spelled differently from dataType, for example group "HL7 v2" against type "HL7V2".
         * Passing a group value to matches therefore finds nothing for that group, and "DICOM SR"
         * as a group likewise matches no entry's type.
         */
        public final String group;
        /**
         * Not unique on its own: "Nested data" and "Repeating records" each appear under both the
         * "JSON" and "XML" groups. An entry is identified only by group and name together, so code
         * that keys a map or a selection by name alone would let one of each pair overwrite the
         * other.
         */
        public final String name;
        /**
         * The key that matches compares against. Several groups map to one type: "FHIR R4" entries
         * and "JSON" or "XML" entries share "JSON" and "XML", and "X12" and "Other EDI" entries
         * share "EDI". Filtering by "EDI" therefore yields five entries, four X12 and one EDIFACT.
         * The constructors do not check this value, and a null here would make matches throw
         * NullPointerException because matches calls a method on it.
         */
        public final String dataType;
        /**
         * Free text describing the sample for a reader; nothing in this class reads or parses it.
         */
        public final String description;
        /**
         * For text entries, this is the exact message content, with escapes such as "\r" and "\n"
         * already turned into their characters by the compiler. For entries with binary set, it
         * holds an encoded string rather than readable content. This class never converts it, so a
         * consumer must turn it into bytes itself before handing it to a parser.
         */
        public final String body;
        /**
         * Tells consumers whether body can be shown or parsed as text directly, or must first be
         * converted. It is false unless the six-argument constructor is called with true, so the
         * default for any new entry is text.
         */
        public final boolean binary;

        /**
         * Used by every text entry. Delegating means the field assignments live in one place, the
         * six-argument constructor.
         */
        private Sample(String group, String name, String dataType, String description, String body) {
            // Passes binary as false, so a new text entry needs no flag argument and cannot be
            // marked binary by accident.
            this(group, name, dataType, description, body, false);
        }

        /**
         * Stores each argument as given, with no trimming, case folding or null checks, so the
         * values in the list are exactly the literals written in it. Java requires every final
         * field to be assigned exactly once on each path through a constructor. A field added to
         * Sample must therefore also be set here, or compilation fails.
         */
        private Sample(String group, String name, String dataType, String description, String body, boolean binary) {
            // Assigning binary before the strings changes nothing, because no assignment here
            // reads another field.
            this.binary = binary;
            // Kept as written; the list is never sorted, so entries keep declaration order and a
            // grouping view must collect them by this value.
            this.group = group;
            // The labels contain a non-ASCII middle dot, so they display correctly only if the
            // source file is compiled with the encoding it was saved in.
            this.name = name;
            // Not normalized on the way in; matches handles case at comparison time instead, so a
            // lowercase literal here would still match an uppercase query.
            this.dataType = dataType;
            this.description = description;
            // The reference is kept as is. Strings are immutable, so readers of the list cannot
            // change a body through it.
            this.body = body;
        }

        /**
         * Compares case-insensitively, so "hl7v2" matches an entry typed "HL7V2". A null inbound
         * returns false rather than throwing, because dataType is never null. Several entries can
         * match the same inbound type. For example, both "EVMELIN_DICOM_SR" entries match,
         * including the one meant to be rejected, so a caller that picks a sample by type alone
         * cannot tell them apart.
         */
        public boolean matches(String inbound) {
            // Compares the whole string, not a prefix, and applies no trimming. For example,
            // matches("DICOM") is true for the CT image entry but false for both entries typed
            // "EVMELIN_DICOM_SR", which only contain that word. A query of " JSON" with a leading
            // space matches nothing. Filtering the list with matches("json") returns eleven
            // entries in declaration order: the eight FHIR R4 JSON resources, then the three plain
            // JSON examples. Filtering with "HL7V2" returns ten: six near the start of the list
            // and four after the EDIFACT entry.
            return dataType.equalsIgnoreCase(inbound);
        }
    }

    /**
     * The list is unmodifiable, so any attempt to add, remove or set an entry throws
     * UnsupportedOperationException. Entries come back in declaration order. That order is not
     * grouped: later "HL7 v2" and "FHIR R4" entries follow the EDI ones. Code that builds groups
     * must collect entries by the group value rather than assume each group's entries sit
     * together. Within the HL7 v2 bodies, segments end in "\r", and the Java escape "\\&" yields a
     * single backslash followed by "&" in the MSH encoding characters. The X12 bodies end each
     * segment with "~" followed by a newline. The EDIFACT body ends segments with "'" followed by
     * a newline, and starts with a UNA segment. The three final entries pass true for binary. The
     * last two share the "EVMELIN_DICOM_SR" type, and the last of them is described as a case
     * that should be rejected.
     */
    public static final List<Sample> ALL = Collections.unmodifiableList(Arrays.asList(
        new Sample("HL7 v2", "ADT · A01 (2.5)", "HL7V2", "Admission; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ADT^A01|DEMO-001|P|2.5\rEVN|A01|20261002120000\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rPV1|1|O|DEMO^ROOM^BED\r"),
        new Sample("HL7 v2", "ORU · R01 (2.5)", "HL7V2", "Observation result; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ORU^R01|DEMO-001|P|2.5\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rPV1|1|O|DEMO^ROOM^BED\rOBR|1|DEMO-ORDER|DEMO-RESULT|2345-7^Glucose^LN\rOBX|1|NM|2345-7^Glucose^LN||95|mg/dL|70-99|N|||F\r"),
        new Sample("HL7 v2", "SIU · S12 (2.5)", "HL7V2", "Appointment booking; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||SIU^S12|DEMO-001|P|2.5\rSCH|DEMO-APPT|||||ROUTINE|CHECKUP|CHECKUP|30|min\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rRGS|1\rAIS|1||CHECKUP^Checkup|20261003100000\r"),
        new Sample("HL7 v2", "ORM · O01 (2.5)", "HL7V2", "Order; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ORM^O01|DEMO-001|P|2.5\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rPV1|1|O|DEMO^ROOM^BED\rORC|NW|DEMO-ORDER\rOBR|1|DEMO-ORDER||2345-7^Glucose^LN\r"),
        new Sample("HL7 v2", "VXU · V04 (2.5)", "HL7V2", "Immunization; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||VXU^V04|DEMO-001|P|2.5\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rORC|RE|DEMO-VACCINE\rRXA|0|1|20261002|20261002|140^Influenza^CVX|0.5|mL^milliliter^UCUM|||||||||||CP|A\r"),
        new Sample("HL7 v2", "ACK · A01 (2.5)", "HL7V2", "Acknowledgment; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ACK^A01|DEMO-001|P|2.5\rMSA|AA|DEMO-001\r"),
        new Sample("FHIR R4", "Patient · JSON", "JSON", "Synthetic FHIR R4 resource; use JSON inbound parsing. Not a profile-conformance test.", "{\n  \"resourceType\": \"Patient\",\n  \"id\": \"demo-patient\",\n  \"active\": true,\n  \"name\": [\n    {\n      \"family\": \"Example\",\n      \"given\": [\n        \"Alex\"\n      ]\n    }\n  ],\n  \"gender\": \"unknown\",\n  \"birthDate\": \"1980-01-01\"\n}"),
        new Sample("FHIR R4", "Patient · XML", "XML", "Synthetic FHIR R4 resource; use XML inbound parsing. Not a profile-conformance test.", "<Patient xmlns=\"http://hl7.org/fhir\"><id value=\"demo-patient\"/><active value=\"true\"/><name><family value=\"Example\"/><given value=\"Alex\"/></name><gender value=\"unknown\"/><birthDate value=\"1980-01-01\"/></Patient>"),
        new Sample("FHIR R4", "Observation · JSON", "JSON", "Synthetic FHIR R4 resource; use JSON inbound parsing. Not a profile-conformance test.", "{\n  \"resourceType\": \"Observation\",\n  \"id\": \"demo-observation\",\n  \"status\": \"final\",\n  \"code\": {\n    \"coding\": [\n      {\n        \"system\": \"http://loinc.org\",\n        \"code\": \"2345-7\",\n        \"display\": \"Glucose\"\n      }\n    ]\n  },\n  \"subject\": {\n    \"reference\": \"Patient/demo-patient\"\n  },\n  \"valueQuantity\": {\n    \"value\": 95,\n    \"unit\": \"mg/dL\",\n    \"system\": \"http://unitsofmeasure.org\",\n    \"code\": \"mg/dL\"\n  }\n}"),
        new Sample("FHIR R4", "Observation · XML", "XML", "Synthetic FHIR R4 resource; use XML inbound parsing. Not a profile-conformance test.", "<Observation xmlns=\"http://hl7.org/fhir\"><id value=\"demo-observation\"/><status value=\"final\"/><code><coding><system value=\"http://loinc.org\"/><code value=\"2345-7\"/><display value=\"Glucose\"/></coding></code><subject><reference value=\"Patient/demo-patient\"/></subject><valueQuantity><value value=\"95\"/><unit value=\"mg/dL\"/><system value=\"http://unitsofmeasure.org\"/><code value=\"mg/dL\"/></valueQuantity></Observation>"),
        new Sample("FHIR R4", "Appointment · JSON", "JSON", "Synthetic FHIR R4 resource; use JSON inbound parsing. Not a profile-conformance test.", "{\n  \"resourceType\": \"Appointment\",\n  \"id\": \"demo-appointment\",\n  \"status\": \"booked\",\n  \"start\": \"2026-10-03T10:00:00-04:00\",\n  \"end\": \"2026-10-03T10:30:00-04:00\",\n  \"participant\": [\n    {\n      \"actor\": {\n        \"reference\": \"Patient/demo-patient\"\n      },\n      \"status\": \"accepted\"\n    }\n  ]\n}"),
        new Sample("FHIR R4", "Appointment · XML", "XML", "Synthetic FHIR R4 resource; use XML inbound parsing. Not a profile-conformance test.", "<Appointment xmlns=\"http://hl7.org/fhir\"><id value=\"demo-appointment\"/><status value=\"booked\"/><start value=\"2026-10-03T10:00:00-04:00\"/><end value=\"2026-10-03T10:30:00-04:00\"/><participant><actor><reference value=\"Patient/demo-patient\"/></actor><status value=\"accepted\"/></participant></Appointment>"),
        new Sample("FHIR R4", "Bundle · JSON", "JSON", "Synthetic FHIR R4 resource; use JSON inbound parsing. Not a profile-conformance test.", "{\n  \"resourceType\": \"Bundle\",\n  \"type\": \"collection\",\n  \"entry\": [\n    {\n      \"resource\": {\n        \"resourceType\": \"Patient\",\n        \"id\": \"demo-patient\",\n        \"active\": true,\n        \"name\": [\n          {\n            \"family\": \"Example\",\n            \"given\": [\n              \"Alex\"\n            ]\n          }\n        ],\n        \"gender\": \"unknown\",\n        \"birthDate\": \"1980-01-01\"\n      }\n    },\n    {\n      \"resource\": {\n        \"resourceType\": \"Observation\",\n        \"id\": \"demo-observation\",\n        \"status\": \"final\",\n        \"code\": {\n          \"coding\": [\n            {\n              \"system\": \"http://loinc.org\",\n              \"code\": \"2345-7\",\n              \"display\": \"Glucose\"\n            }\n          ]\n        },\n        \"subject\": {\n          \"reference\": \"Patient/demo-patient\"\n        },\n        \"valueQuantity\": {\n          \"value\": 95,\n          \"unit\": \"mg/dL\",\n          \"system\": \"http://unitsofmeasure.org\",\n          \"code\": \"mg/dL\"\n        }\n      }\n    }\n  ]\n}"),
        new Sample("FHIR R4", "Bundle · XML", "XML", "Synthetic FHIR R4 resource; use XML inbound parsing. Not a profile-conformance test.", "<Bundle xmlns=\"http://hl7.org/fhir\"><type value=\"collection\"/><entry><resource><Patient><id value=\"demo-patient\"/><active value=\"true\"/><name><family value=\"Example\"/><given value=\"Alex\"/></name><gender value=\"unknown\"/><birthDate value=\"1980-01-01\"/></Patient></resource></entry><entry><resource><Observation><id value=\"demo-observation\"/><status value=\"final\"/><code><coding><system value=\"http://loinc.org\"/><code value=\"2345-7\"/><display value=\"Glucose\"/></coding></code><subject><reference value=\"Patient/demo-patient\"/></subject><valueQuantity><value value=\"95\"/><unit value=\"mg/dL\"/><system value=\"http://unitsofmeasure.org\"/><code value=\"mg/dL\"/></valueQuantity></Observation></resource></entry></Bundle>"),
        new Sample("JSON", "Simple object", "JSON", "Synthetic JSON example.", "{\n  \"id\": \"DEMO-001\",\n  \"status\": \"ready\"\n}"),
        new Sample("JSON", "Nested data", "JSON", "Synthetic JSON example.", "{\n  \"person\": {\n    \"id\": \"DEMO-001\",\n    \"name\": {\n      \"given\": \"Alex\",\n      \"family\": \"Example\"\n    }\n  }\n}"),
        new Sample("JSON", "Repeating records", "JSON", "Synthetic JSON example.", "{\n  \"records\": [\n    {\n      \"id\": \"DEMO-001\",\n      \"value\": 10\n    },\n    {\n      \"id\": \"DEMO-002\",\n      \"value\": 20\n    }\n  ]\n}"),
        new Sample("XML", "Simple document", "XML", "Synthetic XML example.", "<message><id>DEMO-001</id><status>ready</status></message>"),
        new Sample("XML", "Nested data", "XML", "Synthetic XML example.", "<message><person><id>DEMO-001</id><name><given>Alex</given><family>Example</family></name></person></message>"),
        new Sample("XML", "Repeating records", "XML", "Synthetic XML example.", "<records><record id=\"DEMO-001\"><value>10</value></record><record id=\"DEMO-002\"><value>20</value></record></records>"),
        new Sample("X12", "270 · Eligibility inquiry", "EDI", "Synthetic 005010X279A1 starter; verify implementation-guide and trading-partner rules before using.", "ISA*00*          *00*          *ZZ*DEMO-SENDER    *ZZ*DEMO-RECEIVER  *261002*1200*^*00501*000000001*0*T*:~\nGS*HS*DEMO-SENDER*DEMO-RECEIVER*20261002*1200*1*X*005010X279A1~\nST*270*0001*005010X279A1~\nBHT*0022*13*DEMO001*20261002*1200~\nHL*1**20*1~\nNM1*PR*2*DEMO PAYER*****PI*DEMO~\nHL*2*1*21*1~\nNM1*1P*2*DEMO CLINIC*****XX*1234567893~\nHL*3*2*22*0~\nTRN*1*DEMO001*1234567890~\nNM1*IL*1*EXAMPLE*ALEX****MI*DEMO001~\nDMG*D8*19800101~\nDTP*291*D8*20261002~\nEQ*30~\nSE*13*0001~\nGE*1*1~\nIEA*1*000000001~"),
        new Sample("X12", "271 · Eligibility response", "EDI", "Synthetic 005010X279A1 starter; verify implementation-guide and trading-partner rules before using.", "ISA*00*          *00*          *ZZ*DEMO-SENDER    *ZZ*DEMO-RECEIVER  *261002*1200*^*00501*000000001*0*T*:~\nGS*HS*DEMO-SENDER*DEMO-RECEIVER*20261002*1200*1*X*005010X279A1~\nST*271*0001*005010X279A1~\nBHT*0022*11*DEMO001*20261002*1200~\nHL*1**20*1~\nNM1*PR*2*DEMO PAYER*****PI*DEMO~\nHL*2*1*21*1~\nNM1*1P*2*DEMO CLINIC*****XX*1234567893~\nHL*3*2*22*0~\nTRN*2*DEMO001*1234567890~\nNM1*IL*1*EXAMPLE*ALEX****MI*DEMO001~\nEB*1**30~\nSE*11*0001~\nGE*1*1~\nIEA*1*000000001~"),
        new Sample("X12", "837 · Professional claim", "EDI", "Synthetic 005010X222A1 starter; verify implementation-guide and trading-partner rules before using.", "ISA*00*          *00*          *ZZ*DEMO-SENDER    *ZZ*DEMO-RECEIVER  *261002*1200*^*00501*000000001*0*T*:~\nGS*HC*DEMO-SENDER*DEMO-RECEIVER*20261002*1200*1*X*005010X222A1~\nST*837*0001*005010X222A1~\nBHT*0019*00*DEMO001*20261002*1200*CH~\nNM1*41*2*DEMO SUBMITTER*****46*DEMO~\nPER*IC*DEMO*TE*2025550100~\nNM1*40*2*DEMO RECEIVER*****46*DEMO~\nHL*1**20*1~\nNM1*85*2*DEMO CLINIC*****XX*1234567893~\nN3*1 EXAMPLE STREET~\nN4*EXAMPLE*NY*10001~\nREF*EI*123456789~\nHL*2*1*22*0~\nSBR*P*18*******CI~\nNM1*IL*1*EXAMPLE*ALEX****MI*DEMO001~\nN3*2 EXAMPLE STREET~\nN4*EXAMPLE*NY*10001~\nDMG*D8*19800101*U~\nNM1*PR*2*DEMO PAYER*****PI*DEMO~\nCLM*DEMO001*100***11:B:1*Y*A*Y*I~\nHI*ABK:Z0000~\nLX*1~\nSV1*HC:99213*100*UN*1***1~\nDTP*472*D8*20261002~\nSE*23*0001~\nGE*1*1~\nIEA*1*000000001~"),
        new Sample("X12", "835 · Remittance", "EDI", "Synthetic 005010X221A1 starter; verify implementation-guide and trading-partner rules before using.", "ISA*00*          *00*          *ZZ*DEMO-SENDER    *ZZ*DEMO-RECEIVER  *261002*1200*^*00501*000000001*0*T*:~\nGS*HP*DEMO-SENDER*DEMO-RECEIVER*20261002*1200*1*X*005010X221A1~\nST*835*0001~\nBPR*I*100*C*CHK************20261002~\nTRN*1*DEMO001*1234567890~\nN1*PR*DEMO PAYER~\nN3*1 EXAMPLE STREET~\nN4*EXAMPLE*NY*10001~\nN1*PE*DEMO CLINIC*XX*1234567893~\nCLP*DEMO001*1*100*100*0*CI*DEMO001*11~\nNM1*QC*1*EXAMPLE*ALEX****MI*DEMO001~\nSVC*HC:99213*100*100~\nDTM*472*20261002~\nSE*12*0001~\nGE*1*1~\nIEA*1*000000001~"),
        new Sample("Other EDI", "EDIFACT · ORDERS D96A", "EDI", "Synthetic EDIFACT order starter; configure EDIFACT separators in the inbound EDI settings.", "UNA:+.? '\nUNB+UNOC:3+DEMO-SENDER+DEMO-RECEIVER+261002:1200+1'\nUNH+1+ORDERS:D:96A:UN'\nBGM+220+DEMO001+9'\nDTM+137:20261002:102'\nNAD+BY+DEMO-BUYER::92'\nNAD+SU+DEMO-SUPPLIER::92'\nLIN+1++DEMO-ITEM:SA'\nQTY+21:1'\nUNS+S'\nUNT+9+1'\nUNZ+1+1'"),
        new Sample("HL7 v2", "ADT · A02 (2.5)", "HL7V2", "Transfer; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ADT^A02|DEMO-A02|P|2.5\rEVN|A02|20261002120000\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rPV1|1|O|DEMO^ROOM^BED\r"),
        new Sample("HL7 v2", "ADT · A03 (2.5)", "HL7V2", "Discharge; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ADT^A03|DEMO-A03|P|2.5\rEVN|A03|20261002120000\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rPV1|1|O|DEMO^ROOM^BED\r"),
        new Sample("HL7 v2", "ADT · A04 (2.5)", "HL7V2", "Registration; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ADT^A04|DEMO-A04|P|2.5\rEVN|A04|20261002120000\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rPV1|1|O|DEMO^ROOM^BED\r"),
        new Sample("HL7 v2", "ADT · A08 (2.5)", "HL7V2", "Patient update; synthetic HL7 v2.5 starter.", "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ADT^A08|DEMO-A08|P|2.5\rEVN|A08|20261002120000\rPID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\rPV1|1|O|DEMO^ROOM^BED\r"),
        new Sample("FHIR R4", "Encounter · JSON", "JSON", "Synthetic FHIR R4 resource; referenced resources are examples, not a complete server dataset.", "{\n  \"resourceType\": \"Encounter\",\n  \"id\": \"demo-encounter\",\n  \"status\": \"finished\",\n  \"class\": {\n    \"system\": \"http://terminology.hl7.org/CodeSystem/v3-ActCode\",\n    \"code\": \"AMB\"\n  },\n  \"subject\": {\n    \"reference\": \"Patient/demo-patient\"\n  }\n}"),
        new Sample("FHIR R4", "Condition · JSON", "JSON", "Synthetic FHIR R4 resource; referenced resources are examples, not a complete server dataset.", "{\n  \"resourceType\": \"Condition\",\n  \"id\": \"demo-condition\",\n  \"clinicalStatus\": {\n    \"coding\": [\n      {\n        \"system\": \"http://terminology.hl7.org/CodeSystem/condition-clinical\",\n        \"code\": \"active\"\n      }\n    ]\n  },\n  \"code\": {\n    \"text\": \"Synthetic example condition\"\n  },\n  \"subject\": {\n    \"reference\": \"Patient/demo-patient\"\n  }\n}"),
        new Sample("FHIR R4", "MedicationRequest · JSON", "JSON", "Synthetic FHIR R4 resource; referenced resources are examples, not a complete server dataset.", "{\n  \"resourceType\": \"MedicationRequest\",\n  \"id\": \"demo-medication-request\",\n  \"status\": \"draft\",\n  \"intent\": \"order\",\n  \"medicationCodeableConcept\": {\n    \"text\": \"Synthetic medication placeholder\"\n  },\n  \"subject\": {\n    \"reference\": \"Patient/demo-patient\"\n  }\n}"),
        new Sample("FHIR R4", "DiagnosticReport · JSON", "JSON", "Synthetic FHIR R4 resource; referenced resources are examples, not a complete server dataset.", "{\n  \"resourceType\": \"DiagnosticReport\",\n  \"id\": \"demo-report\",\n  \"status\": \"final\",\n  \"code\": {\n    \"text\": \"Synthetic laboratory report\"\n  },\n  \"subject\": {\n    \"reference\": \"Patient/demo-patient\"\n  },\n  \"result\": [\n    {\n      \"reference\": \"Observation/demo-observation\"\n    }\n  ]\n}"),
        new Sample("DICOM", "CT image · Part 10", "DICOM", "Synthetic CT image from the local DICOM demo; binary input.", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABESUNNAgAAAFVMBACeAAAAAgABAE9CAAACAAAAAAECAAIAVUkaADEuMi44NDAuMTAwMDguNS4xLjQuMS4xLjIAAgADAFVJIAAxLjIuODI2LjAuMS4zNjgwMDQzLjEwLjE0MTguMi4xAAIAEABVSRIAMS4yLjg0MC4xMDAwOC4xLjIAAgASAFVJEAAxLjIuNDAuMC4xMy4xLjEAAgATAFNIDABkY200Y2hlLTIuMCAIABYAGgAAADEuMi44NDAuMTAwMDguNS4xLjQuMS4xLjIACAAYACAAAAAxLjIuODI2LjAuMS4zNjgwMDQzLjEwLjE0MTguMi4xAAgAIAAIAAAAMjAyNjA5MzAIACMACAAAADIwMjYwOTMwCAAwAAYAAAAxMDE0MDAIADMACAAAADEwMzAxMi41CABQAAoAAABBMjMtOTk4MTIgCABgAAIAAABDVAgAcAACAAAAR0UIAJAQCgAAAFZpdmlkIEU5NSAQABAACAAAAERPRV5KQU5FEAAgAAgAAABNUk40NDcxIBAAIQAEAAAASE9TUBAAMAAIAAAAMTk2MTA0MDIQAEAAAgAAAEYgIAANAB4AAAAxLjIuODI2LjAuMS4zNjgwMDQzLjEwLjE0MTguMwAgAA4AIgAAADEuMi44MjYuMC4xLjM2ODAwNDMuMTAuMTQxOC4yLjEuMAAgABEABAAAADkwMCAgABMAAgAAADEgKAAQAAIAAAACACgAEQACAAAAAgAoAAABAgAAABAA4H8QAAgAAAAAAAAAAAAAAA==", true),
        new Sample("DICOM SR", "Echo measurements · Part 10", "EVMELIN_DICOM_SR", "Synthetic SR: EF 58%, dimension 4.8 cm, nested measurements and image references. Requires the DICOM SR extension.", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABESUNNAgAAAFVMBACkAAAAAgABAE9CAAACAAAAAAECAAIAVUkeADEuMi44NDAuMTAwMDguNS4xLjQuMS4xLjg4LjMzAAIAAwBVSSAAMS4yLjgyNi4wLjEuMzY4MDA0My4xMC4xNDE4LjEuMQACABAAVUkUADEuMi44NDAuMTAwMDguMS4yLjEAAgASAFVJEAAxLjIuNDAuMC4xMy4xLjEAAgATAFNIDABkY200Y2hlLTIuMCAIAAUAQ1MKAElTT19JUiAxOTIIABYAVUkeADEuMi44NDAuMTAwMDguNS4xLjQuMS4xLjg4LjMzAAgAGABVSSAAMS4yLjgyNi4wLjEuMzY4MDA0My4xMC4xNDE4LjEuMQAIACAAREEIADIwMjYwOTMwCAAjAERBCAAyMDI2MDkzMAgAMABUTQYAMTAxNDAwCAAzAFRNCAAxMDMwMTIuNQgAUABTSAoAQTIzLTk5ODEyIAgAYABDUwIAU1IIAHAATE8CAEdFCACQEExPCgBWaXZpZCBFOTUgEAAQAFBODABNVcORT1peSk9Tw4kQACAATE8IAE1STjQ0NzEgEAAhAExPBABIT1NQEAAwAERBCAAxOTYxMDQwMhAAQABDUwIARiAgAA0AVUkeADEuMi44MjYuMC4xLjM2ODAwNDMuMTAuMTQxOC4zACAADgBVSSIAMS4yLjgyNi4wLjEuMzY4MDA0My4xMC4xNDE4LjEuMS4wACAAEQBJUwQAOTAwICAAEwBJUwIAMSBAAECgQ1MKAENPTlRBSU5FUiBAAEOgU1EAAP/////+/wDg/////wgAAAFTSAgANTkyODItNCAIAAIBU0gCAExOCAAEAUxPKABBZHVsdCBFY2hvY2FyZGlvZ3JhcGh5IFByb2NlZHVyZSBSZXBvcnQg/v8N4AAAAAD+/93gAAAAAEAAUKBDUwgAU0VQQVJBVEVAAJGkQ1MIAENPTVBMRVRFQACTpENTCABWRVJJRklFREAABKVTUQAA//////7/AOD/////CAAFAUNTBABEQ01SQAAA20NTBAA1MjAw/v8N4AAAAAD+/93gAAAAAEAAMKdTUQAA//////7/AOD/////QAAQoENTEABIQVMgT0JTIENPTlRFWFQgQABAoENTBgBQTkFNRSBAAEOgU1EAAP/////+/wDg/////wgAAAFTSAYAMTIxMDA4CAACAVNIBABEQ00gCAAEAUxPFABQZXJzb24gT2JzZXJ2ZXIgTmFtZf7/DeAAAAAA/v/d4AAAAABAACOhUE4OAFNNSVRIXkFOTkFeXkRS/v8N4AAAAAD+/wDg/////0AAEKBDUwgAQ09OVEFJTlNAAECgQ1MKAENPTlRBSU5FUiBAAEOgU1EAAP/////+/wDg/////wgAAAFTSAYAMTIxMDcwCAACAVNIBABEQ00gCAAEAUxPCABGaW5kaW5nc/7/DeAAAAAA/v/d4AAAAABAAFCgQ1MIAFNFUEFSQVRFQAAwp1NRAAD//////v8A4P////9AABCgQ1MIAENPTlRBSU5TQABAoENTCgBDT05UQUlORVIgQABDoFNRAAD//////v8A4P////8IAAABU0gEADc0NjkIAAIBU0gEAFNSVCAIAAQBTE8OAExlZnQgVmVudHJpY2xl/v8N4AAAAAD+/93gAAAAAEAAUKBDUwgAU0VQQVJBVEVAADCnU1EAAP/////+/wDg/////0AAEKBDUwgAQ09OVEFJTlNAAECgQ1MEAE5VTSBAAEOgU1EAAP/////+/wDg/////wgAAAFTSAgAMjk0MzYtMyAIAAIBU0gCAExOCAAEAUxPIABMViBJbnRlcm5hbCBEaWFzdG9saWMgRGltZW5zaW9uIP7/DeAAAAAA/v/d4AAAAABAAACjU1EAAP/////+/wDg/////0AA6ghTUQAA//////7/AOD/////CAAAAVNIAgBjbQgAAgFTSAQAVUNVTQgABAFMTwoAY2VudGltZXRlcv7/DeAAAAAA/v/d4AAAAABAAAqjRFMEADQuOCD+/w3gAAAAAP7/3eAAAAAA/v8N4AAAAAD+/wDg/////0AAEKBDUwgAQ09OVEFJTlNAAECgQ1MEAE5VTSBAAEOgU1EAAP/////+/wDg/////wgAAAFTSAgAMTgwNDMtMCAIAAIBU0gCAExOCAAEAUxPFABMViBFamVjdGlvbiBGcmFjdGlvbv7/DeAAAAAA/v/d4AAAAABAAACjU1EAAP/////+/wDg/////0AA6ghTUQAA//////7/AOD/////CAAAAVNIAgAlIAgAAgFTSAQAVUNVTQgABAFMTwgAcGVyY2VudCD+/w3gAAAAAP7/3eAAAAAAQAAKo0RTAgA1OP7/DeAAAAAA/v/d4AAAAABAADCnU1EAAP/////+/wDg/////0AAEKBDUxAASEFTIENPTkNFUFQgTU9EIEAAQKBDUwQAQ09ERUAAQ6BTUQAA//////7/AOD/////CAAAAVNICgAzNzAxMjkwMDUgCAACAVNIBABTQ1QgCAAEAUxPEgBNZWFzdXJlbWVudCBNZXRob2T+/w3gAAAAAP7/3eAAAAAAQABooVNRAAD//////v8A4P////8IAAABU0gGADEyNTIwOAgAAgFTSAQARENNIAgABAFMTxAAQmlwbGFuZSBTaW1wc29uIP7/DeAAAAAA/v/d4AAAAAD+/w3gAAAAAP7/3eAAAAAA/v8N4AAAAAD+/wDg/////0AAEKBDUwgAQ09OVEFJTlNAAECgQ1MEAE5VTSBAAEOgU1EAAP/////+/wDg/////wgAAAFTSAgAMTgwMjYtNSAIAAIBU0gCAExOCAAEAUxPCABMViBNYXNzIP7/DeAAAAAA/v/d4AAAAABAAAGjU1EAAP/////+/wDg/////wgAAAFTSAYAMTE0MDA2CAACAVNIBABEQ00gCAAEAUxPFABNZWFzdXJlbWVudCBmYWlsdXJlIP7/DeAAAAAA/v/d4AAAAAD+/w3gAAAAAP7/3eAAAAAA/v8N4AAAAAD+/wDg/////wgAmRFTUQAA//////7/AOD/////CABQEVVJHAAxLjIuODQwLjEwMDA4LjUuMS40LjEuMS42LjEACABVEVVJIAAxLjIuODI2LjAuMS4zNjgwMDQzLjEwLjE0MTguOS45AAgAYBFJUwIAMTL+/w3gAAAAAP7/3eAAAAAAQAAQoENTDgBJTkZFUlJFRCBGUk9NIEAAQKBDUwYASU1BR0UgQABDoFNRAAD//////v8A4P////8IAAABU0gGADEyMTExMggAAgFTSAQARENNIAgABAFMTxYAU291cmNlIG9mIE1lYXN1cmVtZW50IP7/DeAAAAAA/v/d4AAAAAD+/w3gAAAAAP7/AOD/////QAAQoENTCABDT05UQUlOU0AAQKBDUwYAU0NPT1JEQABDoFNRAAD//////v8A4P////8IAAABU0gGADExMTAzMAgAAgFTSAQARENNIAgABAFMTwwASW1hZ2UgUmVnaW9u/v8N4AAAAAD+/93gAAAAAHAAIgBGTBAAAAAgQQAAoEEAAPRBAAAgQnAAIwBDUwgAUE9MWUxJTkX+/w3gAAAAAP7/AOD/////QAAQoENTDgBJTkZFUlJFRCBGUk9NIEAAc9tVTAwAAQAAAAIAAAABAAAA/v8N4AAAAAD+/93gAAAAAP7/DeAAAAAA/v8A4P////9AABCgQ1MQAEhBUyBPQlMgQ09OVEVYVCBAAECgQ1MEAERBVEVAAEOgU1EAAP/////+/wDg/////wgAAAFTSAYAMTExMDYwCAACAVNIBABEQ00gCAAEAUxPCgBTdHVkeSBEYXRl/v8N4AAAAAD+/93gAAAAAEAAIaFEQQgAMjAyNjA5MzD+/w3gAAAAAP7/AOD/////QAAQoENTCABDT05UQUlOU0AAQKBDUwQAVEVYVEAAQ6BTUQAA//////7/AOD/////CAAAAVNIBgAxMjEwNzMIAAIBU0gEAERDTSAIAAQBTE8KAEltcHJlc3Npb27+/w3gAAAAAP7/3eAAAAAAQABgoVVUAAA+AAAATm9ybWFsIExWIHNpemUgJiBmdW5jdGlvbiA8bm8gZWZmdXNpb24+LgpGb2xsb3cgdXAgaW4gMSB5ZWFyLiD+/w3gAAAAAP7/3eAAAAAA", true),
        new Sample("DICOM SR", "Negative case · CT is not SR", "EVMELIN_DICOM_SR", "Expected rejection: a synthetic CT image is not a structured report. Requires the DICOM SR extension.", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABESUNNAgAAAFVMBACeAAAAAgABAE9CAAACAAAAAAECAAIAVUkaADEuMi44NDAuMTAwMDguNS4xLjQuMS4xLjIAAgADAFVJIAAxLjIuODI2LjAuMS4zNjgwMDQzLjEwLjE0MTguMi4xAAIAEABVSRIAMS4yLjg0MC4xMDAwOC4xLjIAAgASAFVJEAAxLjIuNDAuMC4xMy4xLjEAAgATAFNIDABkY200Y2hlLTIuMCAIABYAGgAAADEuMi44NDAuMTAwMDguNS4xLjQuMS4xLjIACAAYACAAAAAxLjIuODI2LjAuMS4zNjgwMDQzLjEwLjE0MTguMi4xAAgAIAAIAAAAMjAyNjA5MzAIACMACAAAADIwMjYwOTMwCAAwAAYAAAAxMDE0MDAIADMACAAAADEwMzAxMi41CABQAAoAAABBMjMtOTk4MTIgCABgAAIAAABDVAgAcAACAAAAR0UIAJAQCgAAAFZpdmlkIEU5NSAQABAACAAAAERPRV5KQU5FEAAgAAgAAABNUk40NDcxIBAAIQAEAAAASE9TUBAAMAAIAAAAMTk2MTA0MDIQAEAAAgAAAEYgIAANAB4AAAAxLjIuODI2LjAuMS4zNjgwMDQzLjEwLjE0MTguMwAgAA4AIgAAADEuMi44MjYuMC4xLjM2ODAwNDMuMTAuMTQxOC4yLjEuMAAgABEABAAAADkwMCAgABMAAgAAADEgKAAQAAIAAAACACgAEQACAAAAAgAoAAABAgAAABAA4H8QAAgAAAAAAAAAAAAAAA==", true)
    ));
}
