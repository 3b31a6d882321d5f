/*
 * Binds a record element whose nested record and field children, both inline and optional, are
 * gathered into one list through the element list union.
 */
package com.dortaria.diffusion.content.metadata.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "record")
public class JAXBRecord extends JAXBNode {

    @ElementListUnion({
                      @ElementList(inline = true, required = false, type = JAXBRecord.class),
                      @ElementList(inline = true, required = false, type = JAXBField.class) })
    private List<JAXBNode> recordsAndFields;

    public List<JAXBNode> getRecordsAndFields() {
        // The list is created lazily, so the getter never returns null and hands back the live
        // list, which callers can add to.
        if (recordsAndFields == null) {
            recordsAndFields = new ArrayList<JAXBNode>();
        }
        return recordsAndFields;
    }

}
