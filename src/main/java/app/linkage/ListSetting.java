/*
 * Holds a setting whose value is a list of InstructionList, backed by a SiteWidget config;
 * setValue and loadValue ignore their input and compute returns null.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ListSetting extends Setting<List<InstructionList>, SiteWidget> {
    private final List<InstructionList> items = new ArrayList<InstructionList>();

    public ListSetting(Object parent, String title, SiteWidget config) {
        super(parent, title, config);
    }

    @Override
    public void setValue(List<InstructionList> items2) {
    }

    @Override
    public List<InstructionList> compute() {
        return null;
    }

    @Override
    public void loadValue(String obj) {
    }
}
