// Stand-in for the host platform's information on a held distributed lock.
package kd.bos.dlock;

import java.io.Serializable;
import java.util.Date;

public class DLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String owner;
    private final Date createTime;

    public DLockInfo(String key, String owner, Date createTime) {
        this.key = key;
        this.owner = owner;
        this.createTime = createTime;
    }

    public String getKey() {
        return key;
    }

    /** The thread that holds the lock. */
    public String getOwner() {
        return owner;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
