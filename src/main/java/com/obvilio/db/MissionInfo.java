/*
 * Reads a mission title and content as two consecutive modified-UTF strings from a stream into a
 * new instance.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class MissionInfo
{
    private String title;
    private String content;

    public String getTitle()
    {
        return title;
    }

    public String getContent()
    {
        return content;
    }

    static final MissionInfo read(DataInputStream paramDataInputStream)
    {
        MissionInfo localMissionInfo = new MissionInfo();
        try
        {
            localMissionInfo.title = paramDataInputStream.readUTF();
            localMissionInfo.content = paramDataInputStream.readUTF();
        }
        catch (Exception localException)
        {
            // On a read error the trace and message are printed and the instance is still
            // returned, with any unread field left null.
            localException.printStackTrace();
            System.out.println("DataMissionThing::produceMissionThing() error is: " + localException);
        }
        return localMissionInfo;
    }
}
