/*
 * Stand-in for the maker's transfer objects library: the file that was overwritten and deleted.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SafeDeleteResponseModel extends WorkerResult {

    private String file;
    private boolean deleted;

    public SafeDeleteResponseModel() {
    }

    public SafeDeleteResponseModel(String file, boolean deleted) {
        this.file = file;
        this.deleted = deleted;
    }
}
