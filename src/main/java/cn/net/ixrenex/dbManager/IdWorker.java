/*
 * Creates string IDs as ULIDs, whose 26-character text sorts by creation time.
 */
package cn.net.ixrenex.dbManager;

import com.github.f4b6a3.ulid.UlidCreator;

public class IdWorker {

    public static String ulid(){
        return UlidCreator.getUlid().toString();
    }
}
