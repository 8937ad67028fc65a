/*
 * Turns lines of source text into one NLFXAutopilotBatch of parsed events. Each line is trimmed,
 * cut at its first '#', and split on runs of semicolons, and each piece is handed to
 * NLFXAutopilotEventParser. Consecutive packing-molecules events are merged into one, which is
 * offered to the batch just before the next other event or at the end, so the order of events is
 * kept.
 */
package jalvazo.app.autopilot;

import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.modeler.NLFXAutopilotEventPackingMolecules;
import jalvazo.app.project.NLFXProjectController;

import java.util.List;

/*
 * a factory class for module.
 */
public final class NLFXAutopilotBatchFactory {

    /**
     * Passed to every batch this factory creates; the constructor does not check it for null.
     */
    private NLFXProjectController projectController;

    public NLFXAutopilotBatchFactory(NLFXProjectController projectController) {
        this.projectController = projectController;
    }

    public NLFXAutopilotBatch getBatch(List<String> sources) {
        if (sources == null || sources.isEmpty()) {
            return null;
        }

        // Converts to an array and reuses the varargs overload, so both entry points filter the
        // input the same way.
        return this.getBatch(sources.toArray(new String[sources.size()]));
    }

    public NLFXAutopilotBatch getBatch(String... sources) {
        if (sources == null || sources.length < 1) {
            return null;
        }

        // Created only when the first event parses, so input with no parsable statement returns
        // null rather than an empty batch.
        NLFXAutopilotBatch batch = null;
        // The merged packing-molecules event still waiting to be offered; it carries over between
        // lines, so a run split across several lines still merges.
        NLFXAutopilotEventPackingMolecules eventPackingMolecules = null;

        for (String source : sources) {
            source = source == null ? null : source.trim();
            if (source == null || source.isEmpty()) {
                continue;
            }
            // Everything from the first '#' is dropped: "#x" skips the whole line, and "a; b # c"
            // becomes "a; b".
            int index = source.indexOf("#");
            if (index == 0) {
                continue;
            } else if (index > 0) {
                source = source.substring(0, index);
                source = source == null ? null : source.trim();
                if (source == null || source.isEmpty()) {
                    continue;
                }
            }
            // Splits on one or more semicolons with any spaces around them, so "a ;; b" gives
            // ["a", "b"]; a leading ';' yields an empty first piece, which the loop skips.
            String[] strList = source.split("\\s*;+\\s*");
            if (strList == null || strList.length < 1) {
                continue;
            }

            for (String str : strList) {
                str = str == null ? null : str.trim();
                if (str == null || str.isEmpty()) {
                    continue;
                }

                NLFXAutopilotEvent event = NLFXAutopilotEventParser.getInstance().parseEvent(str);
                if (event == null) {
                    continue;
                }

                if (batch == null) {
                    batch = new NLFXAutopilotBatch(this.projectController);
                }

                if (event instanceof NLFXAutopilotEventPackingMolecules) {
                    if (eventPackingMolecules != null) {
                        eventPackingMolecules.append((NLFXAutopilotEventPackingMolecules) event);
                    } else {
                        eventPackingMolecules = (NLFXAutopilotEventPackingMolecules) event;
                    }
                } else {
                    // A non-packing event first flushes the pending merged event, so that event is
                    // offered ahead of this one.
                    if (eventPackingMolecules != null) {
                        eventPackingMolecules.setBatch(batch);
                        batch.offerEvent(eventPackingMolecules);
                        eventPackingMolecules = null;
                    }
                    event.setBatch(batch);
                    batch.offerEvent(event);
                }
            }
        }

        // Flushes a run of packing-molecules events that lasted to the end of the input.
        if (batch != null && eventPackingMolecules != null) {
            eventPackingMolecules.setBatch(batch);
            batch.offerEvent(eventPackingMolecules);
            eventPackingMolecules = null;
        }

        return batch;
    }
}
