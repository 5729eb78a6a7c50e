/*
 * Reads a mission entry from a stream in fixed order: title, description, then a target id and
 * count stored as 16-bit values.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class MissionThing
{
	private String title; 
	private String description;
	private int targetId;
	private int count;
	
	
	public final String getTitle()
	{
		return title;
	}
	
	public final String getDescription()
	{
		return description;
	}
	
	public final int getTargetId()
	{
		return targetId;
	}
	
	public final int getCount()
	{
		return count;
	}

	
	public static final MissionThing read(DataInputStream paramDataInputStream)
	{
		MissionThing localMissionThing = new MissionThing();
		try
		{
			localMissionThing.title = paramDataInputStream.readUTF();
			localMissionThing.description = paramDataInputStream.readUTF();
			// readShort sign-extends, so both values range from -32768 to 32767.
			localMissionThing.targetId = paramDataInputStream.readShort();
			localMissionThing.count = paramDataInputStream.readShort();
		}
		catch(Exception localException)
		{
			// Errors are logged, not rethrown, so a truncated stream yields an instance whose
			// later fields stay null or zero.
			localException.printStackTrace();
			System.out.println("DataMissionThing::produceMissionThing() error is: " + localException);
		}
		return localMissionThing;
	}
}
