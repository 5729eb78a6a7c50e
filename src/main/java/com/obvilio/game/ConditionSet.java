/*
 * Loads a 3x3 grid of optional byte thresholds, a status byte and a list of script readers from a
 * stream, and tests values against those thresholds. Row i is checked against the i-th saved value
 * from SaveState, and column k picks the test: greater than, equal to or less than the threshold.
 * Instances come only from read, because the constructor is private.
 */
package com.obvilio.game;

import java.io.InputStream;

public class ConditionSet
{

    public final byte getStatus()
    {
        return mode;
    }

    public final boolean checkAll()
    {
        int ai[] = SaveState.getInstance().getValues();
        for(int i = 0; i < 3; i++)
        {
            int j = ai[i];
            for(int k = 0; k < 3; k++)
            {
                if(!flags[i][k])
                    continue;
                // Column k selects the test, so a row whose flags are set in columns 0 and 2
                // requires the value to lie strictly between those two thresholds.
                if(!compareValue(j, values[i][k], k))
                    return false;
            }

        }

        return true;
    }

    public final boolean checkWithFactor(int i, int j)
    {
        // Only row 1 of the grid is checked here; i is the value tested and j scales each
        // threshold.
        int k = 1;
        int l = i;
        for(int i1 = 0; i1 < 3; i1++)
        {
            if(!flags[k][i1])
                continue;
            // j is divided by 10 before the multiply, so with j = 25 and threshold 4 the bound is
            // 2 * 4 = 8, and any j from 0 to 9 gives a bound of 0.
            if(!compareValue(l, j / 10 * values[k][i1], i1))
                return false;
        }

        return true;
    }

    private final boolean compareValue(int i, int j, int k)
    {
        switch(k)
        {
        case 0:
            return i > j;

        case 1:
            return i == j;

        case 2:
            return i < j;
        }
        // Reached only for a column index outside 0 to 2, which counts as a failed test.
        return false;
    }

    public final com.obvilio.script.ScriptReader[] getScripts()
    {
        return scripts;
    }

    public static ConditionSet read(InputStream inputstream)
    {
        ConditionSet conditionset = new ConditionSet();
        boolean aflag[][] = conditionset.flags;
        byte abyte0[][] = conditionset.values;
        try
        {
            for(int i = 0; i < 3; i++)
            {
                for(int j = 0; j < 3; j++)
                {
                    aflag[i][j] = com.obvilio.util.DataReader.readBoolean(inputstream);
                    // A threshold byte follows in the stream only when its flag is true, so unset
                    // cells stay 0 and take no bytes.
                    if(aflag[i][j])
                        abyte0[i][j] = com.obvilio.util.DataReader.readByte(inputstream);
                }

            }

            conditionset.typeCode = com.obvilio.util.DataReader.readByte(inputstream);
            conditionset.mode = com.obvilio.util.DataReader.readByte(inputstream);
            // The count is a signed byte, and a negative count makes the array allocation throw,
            // which the catch below turns into a null result.
            byte byte0 = com.obvilio.util.DataReader.readByte(inputstream);
            conditionset.scripts = new com.obvilio.script.ScriptReader[byte0];
            for(int k = 0; k < byte0; k++)
                conditionset.scripts[k] = com.obvilio.script.ScriptReader.fromStream(inputstream);

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // Any read failure drops the partly built object, so callers get null instead of an
            // exception.
            conditionset = null;
        }
        return conditionset;
    }

    private ConditionSet()
    {
        flags = new boolean[3][3];
        values = new byte[3][3];
    }

    private boolean flags[][];
    private byte values[][];
    private byte typeCode;
    private byte mode;
    private com.obvilio.script.ScriptReader scripts[];
}
