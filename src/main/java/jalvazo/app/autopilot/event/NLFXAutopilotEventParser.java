/*
 * Turns one line of autopilot script text into an NLFXAutopilotEvent and provides the helpers that
 * read argument strings into typed values. A single lazily created instance holds a
 * name-to-factory map that is filled through putEventFactory while the constructor hands the
 * parser to each event class's register method. parseEvent splits the line into a function name
 * and comma-separated parameter strings, looks the name up and passes the raw strings to that
 * factory. The parseString, parseBoolean, parseInteger, parseDouble and list variants turn None,
 * blank and unparsable input into null rather than throwing.
 */
package jalvazo.app.autopilot.event;

import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventAxisInv;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventAxisSwap;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventDeleteAllAtoms;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventElemSubstitution;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventFixAtoms;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventHexagonalCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventInitializeModel;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventInterfaceModel;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventLatticeDefect;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventLatticeExpandABC;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventLatticeExpandXYZ;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventLatticeStrainABC;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventLatticeStrainXYZ;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventLatticeVectors;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventMoleAdsorption;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventOrthorhombicCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventPackingMolecules;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventPrimitiveCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventPrimitiveSlab;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventRedoModel;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventRefiningCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventReflectModel;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventSetModel;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventSlabModel;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventSlabVacuum;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventStandardCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventSuperCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventSuperLength;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventSymmetricCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventTransCell;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventUndoModel;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventUpsideDownSlab;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventVolumeStrain;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventError;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventExportAtoms;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventImportAtoms;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventOpenJupyterlab;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventOperationsDialog;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventScreenShot;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventSetSemiAuto;
import jalvazo.com.math.Calculator;
import jalvazo.com.str.SmartSplitter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NLFXAutopilotEventParser {

    private static NLFXAutopilotEventParser instance = null;

    /**
     * Creates the parser on the first call, which runs every register call in the constructor;
     * later calls return the same object.
     */
    public static NLFXAutopilotEventParser getInstance() {
        if (instance == null) {
            instance = new NLFXAutopilotEventParser();
        }
        return instance;
    }

    /**
     * Keyed by the exact, case-sensitive function name at the start of a script line; each name
     * maps to one factory.
     */
    private Map<String, NLFXAutopilotEventFactory> factories;

    /**
     * Private, so instances come only from getInstance. The map must be created before the
     * register calls, because each one receives this half-built parser and anything it adds goes
     * through putEventFactory into that map.
     */
    private NLFXAutopilotEventParser() {
        this.factories = new HashMap<>();

        NLFXAutopilotEventScreenShot.register(this);
        NLFXAutopilotEventOperationsDialog.register(this);

        NLFXAutopilotEventExportAtoms.register(this);
        NLFXAutopilotEventImportAtoms.register(this);
        NLFXAutopilotEventOpenJupyterlab.register(this);
        NLFXAutopilotEventSetSemiAuto.register(this);
        NLFXAutopilotEventError.register(this);

        NLFXAutopilotEventReflectModel.register(this);
        NLFXAutopilotEventInitializeModel.register(this);
        NLFXAutopilotEventUndoModel.register(this);
        NLFXAutopilotEventRedoModel.register(this);
        NLFXAutopilotEventSetModel.register(this);
        NLFXAutopilotEventFixAtoms.register(this);
        NLFXAutopilotEventDeleteAllAtoms.register(this);
        NLFXAutopilotEventTransCell.register(this);
        NLFXAutopilotEventSuperCell.register(this);
        NLFXAutopilotEventSuperLength.register(this);
        NLFXAutopilotEventAxisInv.register(this);
        NLFXAutopilotEventAxisSwap.register(this);
        NLFXAutopilotEventLatticeVectors.register(this);
        NLFXAutopilotEventLatticeExpandXYZ.register(this);
        NLFXAutopilotEventLatticeExpandABC.register(this);
        NLFXAutopilotEventLatticeStrainXYZ.register(this);
        NLFXAutopilotEventLatticeStrainABC.register(this);
        NLFXAutopilotEventVolumeStrain.register(this);
        NLFXAutopilotEventRefiningCell.register(this);
        NLFXAutopilotEventPrimitiveCell.register(this);
        NLFXAutopilotEventStandardCell.register(this);
        NLFXAutopilotEventSymmetricCell.register(this);
        NLFXAutopilotEventOrthorhombicCell.register(this);
        NLFXAutopilotEventHexagonalCell.register(this);
        NLFXAutopilotEventElemSubstitution.register(this);
        NLFXAutopilotEventLatticeDefect.register(this);
        NLFXAutopilotEventSlabModel.register(this);
        NLFXAutopilotEventPrimitiveSlab.register(this);
        NLFXAutopilotEventUpsideDownSlab.register(this);
        NLFXAutopilotEventSlabVacuum.register(this);
        NLFXAutopilotEventMoleAdsorption.register(this);
        NLFXAutopilotEventInterfaceModel.register(this);
        NLFXAutopilotEventPackingMolecules.register(this);
    }

    /**
     * Null or empty names and null factories are dropped silently, so such a registration shows up
     * later only as parseEvent returning null for that name. HashMap.put overwrites, so a second
     * registration under the same name replaces the first.
     */
    public void putEventFactory(String name, NLFXAutopilotEventFactory factory) {
        if (name == null || name.isEmpty()) {
            return;
        }

        if (factory == null) {
            return;
        }

        this.factories.put(name, factory);
    }

    /**
     * Returns null for null or blank input, a malformed call, an unknown name or a factory that
     * throws; otherwise returns what the factory builds. Example: "superCell(2, 2, 1)" gives
     * function superCell and params ["2", "2", "1"], while "undo" gives function undo and params
     * null.
     */
    public NLFXAutopilotEvent parseEvent(String source) {
        source = source == null ? null : source.trim();
        if (source == null || source.isEmpty()) {
            return null;
        }

        StringBuilder strBuilder = new StringBuilder(source);

        // accepts either "function(params)" or "function params"
        int index1 = -1;
        int index2 = -1;
        // Matches the first '(' together with any whitespace just before it, so "foo (1)" still
        // splits into foo and 1.
        Pattern pattern = Pattern.compile("\\s*\\(");
        Matcher matcher = pattern == null ? null : pattern.matcher(strBuilder);
        if (matcher != null && matcher.find()) {
            // In the parenthesized form the line must end with ')', so "foo(1" and "foo(1) extra"
            // are rejected.
            if (strBuilder.charAt(strBuilder.length() - 1) != ')') {
                return null;
            }
            strBuilder.deleteCharAt(strBuilder.length() - 1);
            if (strBuilder.isEmpty()) {
                return null;
            }
            // start is where the name ends and end is where the parameter text begins; removing
            // the trailing ')' does not shift them because it lies after both.
            index1 = matcher.start();
            index2 = matcher.end();
        } else {
            // Without '(' the first space separates name and parameters, so "name a, b" gives
            // params ["a", "b"]; with no space the whole line is the name.
            index1 = strBuilder.indexOf(" ");
            if (index1 > -1) {
                index2 = index1 + 1;
            }
        }

        String function = null;
        if (index1 > 0) {
            function = strBuilder.substring(0, index1);
        } else {
            function = strBuilder.toString();
        }
        function = function == null ? null : function.trim();
        // A name with a space or comma is rejected, e.g. "foo bar(1)" yields the name "foo bar"
        // and returns null.
        if (function == null || function.isEmpty() || function.indexOf(' ') > -1 || function.indexOf(',') > -1) {
            return null;
        }

        String paramStr = null;
        // index2 above 1 means a separator followed a non-empty name; deleting through index2
        // leaves only the parameter text, e.g. "7, 8" from "f(7, 8".
        if (index2 > 1) {
            strBuilder.delete(0, index2);
            paramStr = strBuilder.toString();
            paramStr = paramStr == null ? null : paramStr.trim();
        }
        String[] params = null;
        // Empty parameter text, as in "f()", leaves params null rather than an empty array, so the
        // factory receives null.
        if (paramStr != null && !paramStr.isEmpty()) {
            params = this.splitString(paramStr);
        }

        NLFXAutopilotEvent event = null;
        NLFXAutopilotEventFactory factory = this.factories.get(function);
        if (factory != null) {
            // An exception from the factory is printed and becomes a null event instead of
            // reaching the caller.
            try {
                event = factory.getEvent(params);
            } catch (Exception e) {
                e.printStackTrace();
                event = null;
            }
        }

        return event;
    }

    /**
     * Blank or None in any case gives null; otherwise one pair of matching surrounding quotes is
     * removed, so "'abc'" gives abc and a lone quote character stays as is. Text inside the quotes
     * is not trimmed.
     */
    public String parseString(String str) {
        str = str == null ? null : str.trim();
        if (str == null || str.isEmpty() || str.equalsIgnoreCase("None")) {
            return null;
        }

        if (str.length() >= 2) {
            char head = str.charAt(0);
            char tail = str.charAt(str.length() - 1);
            if ((head == '"' && tail == '"') || (head == '\'' && tail == '\'')) {
                str = str.substring(1, str.length()-1);
            }
        }

        return str;
    }

    /**
     * Only the first character decides T or F, so "true", "T" and "Tx" are all true; other text is
     * read as an integer where non-zero is true, e.g. "2" is true and "0" is false.
     */
    public Boolean parseBoolean(String str) {
        str = str == null ? null : str.trim();
        if (str == null || str.isEmpty() || str.equalsIgnoreCase("None")) {
            return null;
        }

        char c = str.charAt(0);
        if (c == 'T' || c == 't') {
            return true;
        }
        if (c == 'F' || c == 'f') {
            return false;
        }

        Integer i = this.parseInteger(str);
        if (i != null) {
            return i.intValue() != 0 ? true : false;
        }

        return null;
    }

    public Integer parseInteger(String str) {
        return this.parseInteger(str, false);
    }

    /**
     * With asAxis, a or x, b or y and c or z in any case, optionally quoted, map to 0, 1 and 2
     * before any numeric parsing. Other text falls through to Integer.parseInt, then to
     * Calculator.expr rounded with Math.rint, which rounds halves to even: a result of 2.5 gives 2
     * and 3.5 gives 4.
     */
    public Integer parseInteger(String str, boolean asAxis) {
        str = str == null ? null : str.trim();
        if (str == null || str.isEmpty() || str.equalsIgnoreCase("None")) {
            return null;
        }

        if (asAxis) {
            String axis = this.parseString(str);
            if (axis != null && !axis.isEmpty()) {
                if (axis.equalsIgnoreCase("a") || axis.equalsIgnoreCase("x")) {
                    return 0;
                } else if (axis.equalsIgnoreCase("b") || axis.equalsIgnoreCase("y")) {
                    return 1;
                } else if (axis.equalsIgnoreCase("c") || axis.equalsIgnoreCase("z")) {
                    return 2;
                }
            }
        }

        Integer i = null;
        try {
            i = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            i = null;
        }
        if (i != null) {
            return i;
        }

        // fall back to evaluating the string as an expression and rounding it
        Double x = null;
        // Only NumberFormatException is caught here; any other exception from Calculator.expr
        // reaches the caller.
        try {
            x = Calculator.expr(str);
        } catch (NumberFormatException e) {
            x = null;
        }
        if (x != null) {
            // The cast clamps a result outside int range to Integer.MIN_VALUE or MAX_VALUE, and
            // NaN becomes 0.
            return (int) Math.rint(x);
        }

        return null;
    }

    /**
     * Plain numbers and expressions both go through Calculator.expr; None and blank give null.
     */
    public Double parseDouble(String str) {
        str = str == null ? null : str.trim();
        if (str == null || str.isEmpty() || str.equalsIgnoreCase("None")) {
            return null;
        }

        Double x = null;
        try {
            x = Calculator.expr(str);
        } catch (NumberFormatException e) {
            x = null;
        }

        return x;
    }

    /**
     * As in every list parser below, each element is parsed on its own, so a bad element becomes a
     * null entry while the rest survive; the array itself is null only when parseList yields
     * nothing.
     */
    public String[] parseStringList(String str) {
        String[] subTokens = this.parseList(str);

        if (subTokens == null || subTokens.length < 1) {
            return null;
        }

        String[] list = new String[subTokens.length];
        for (int i = 0; i < subTokens.length; i++) {
            list[i] = this.parseString(subTokens[i]);
        }

        return list;
    }

    public Boolean[] parseBooleanList(String str) {
        String[] subTokens = this.parseList(str);

        if (subTokens == null || subTokens.length < 1) {
            return null;
        }

        Boolean[] list = new Boolean[subTokens.length];
        for (int i = 0; i < subTokens.length; i++) {
            list[i] = this.parseBoolean(subTokens[i]);
        }

        return list;
    }

    public Integer[] parseIntegerList(String str) {
        String[] subTokens = this.parseList(str);

        if (subTokens == null || subTokens.length < 1) {
            return null;
        }

        Integer[] list = new Integer[subTokens.length];
        for (int i = 0; i < subTokens.length; i++) {
            list[i] = this.parseInteger(subTokens[i]);
        }

        return list;
    }

    public Double[] parseDoubleList(String str) {
        String[] subTokens = this.parseList(str);

        if (subTokens == null || subTokens.length < 1) {
            return null;
        }

        Double[] list = new Double[subTokens.length];
        for (int i = 0; i < subTokens.length; i++) {
            list[i] = this.parseDouble(subTokens[i]);
        }

        return list;
    }

    /**
     * Each token of the outer list is handed whole to parseIntegerList, which strips that token's
     * own brackets; a token without brackets becomes a one-element row, and an empty one becomes a
     * null row.
     */
    public Integer[][] parseIntegerList2(String str) {
        String[] subTokens = this.parseList(str);

        if (subTokens == null || subTokens.length < 1) {
            return null;
        }

        Integer[][] list = new Integer[subTokens.length][];
        for (int i = 0; i < subTokens.length; i++) {
            list[i] = this.parseIntegerList(subTokens[i]);
        }

        return list;
    }

    public Double[][] parseDoubleList2(String str) {
        String[] subTokens = this.parseList(str);

        if (subTokens == null || subTokens.length < 1) {
            return null;
        }

        Double[][] list = new Double[subTokens.length][];
        for (int i = 0; i < subTokens.length; i++) {
            list[i] = this.parseDoubleList(subTokens[i]);
        }

        return list;
    }

    /**
     * Strips one matching pair of (), [] or {} and splits the inside on commas. Text without such
     * a pair comes back as a single-element array, so "3" gives ["3"] and unbracketed "1, 2" gives
     * the single element "1, 2". Mismatched brackets such as "(1, 2]" are not stripped; empty
     * input or empty brackets give null.
     */
    public String[] parseList(String str) {
        str = str == null ? null : str.trim();
        if (str == null || str.isEmpty()) {
            return null;
        }

        boolean isList = false;
        if (str.length() >= 2) {
            char head = str.charAt(0);
            char tail = str.charAt(str.length() - 1);
            if ((head == '(' && tail == ')') || (head == '[' && tail == ']') || (head == '{' && tail == '}')) {
                str = str.substring(1, str.length()-1);
                str = str.trim();
                isList = true;
            }
        }

        if (str.isEmpty()) {
            return null;
        }

        if (isList) {
            return this.splitString(str);
        } else {
            return new String[] {str};
        }
    }

    /**
     * Splits on commas with SmartSplitter and trims each token, keeping null tokens; a null or
     * empty result is returned unchanged.
     */
    private String[] splitString(String str) {
        String[] tokens = SmartSplitter.split(str, false, ',');

        if (tokens == null || tokens.length < 1) {
            return tokens;
        }

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            tokens[i] = token == null ? null : token.trim();
        }

        return tokens;
    }
}
