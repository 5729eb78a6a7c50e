/*
 * Runs a list of scripts one after another, each wrapped in a ScriptRunner built over a shared
 * ScriptBase. run resumes the runner at index and returns while that runner is unfinished, so it
 * has to be called repeatedly. Once every runner has finished, finish releases them and tells the
 * ScriptManager to stop. jumpTo redirects the sequence to another position.
 */
package com.obvilio.game;

class ScriptQueue
{

    public int getIndex()
    {
        return index;
    }

    public ScriptQueue(com.obvilio.script.ScriptReader ascriptreader[], com.obvilio.script.ScriptBase scriptbase)
    {
        index = 0;
        previousIndex = 0;
        jumped = false;
        scripts = new com.obvilio.script.ScriptRunner[ascriptreader.length];
        for(int i = 0; i < scripts.length; i++)
        {
            scripts[i] = new com.obvilio.script.ScriptRunner(ascriptreader[i], scriptbase);
            // Every runner starts stopped, and run resumes them one at a time in order.
            scripts[i].setRunning(false);
        }

    }

    public final void setBridge(com.obvilio.script.ScriptBase scriptbase)
    {
        for(int i = 0; i < scripts.length; i++)
            if(scripts[i] != null)
                scripts[i].setBridge(scriptbase);

    }

    private final void finish()
    {
        int i = scripts.length;
        for(int j = 0; j < i; j++)
        {
            scripts[j].release();
            scripts[j] = null;
        }

        scripts = null;
        ScriptManager.getScriptManager().stopScript();
    }

    public final void jumpTo(int i)
    {
        jumped = true;
        previousIndex = index;
        // Set to i - 1 because the loop in run increments index after the current runner finishes,
        // which moves it to i.
        index = i - 1;
        com.obvilio.script.ScriptRunner ascriptrunner[] = scripts;
        int j = ascriptrunner.length;
        for(int k = i; k < j; k++)
            if(ascriptrunner[k].isFinished())
                ascriptrunner[k].setRunning(false);

    }

    public final void run()
    {
        try
        {
            for(; index < scripts.length; index++)
            {
                com.obvilio.script.ScriptRunner scriptrunner = scripts[index];
                scriptrunner.resume();
                // An unfinished runner ends this call, and the same runner is resumed on the next
                // call.
                if(!scriptrunner.isFinished())
                    return;
                if(!jumped)
                    continue;
                // After a jump, the runner that was current when jumpTo was called is stopped once
                // a runner finishes.
                scripts[previousIndex].setRunning(false);
                jumped = false;
            }

            // Reached only when index passes the last runner; scripts becomes null, so setBridge
            // or jumpTo would throw afterwards.
            finish();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    com.obvilio.script.ScriptRunner scripts[];
    int index;
    int previousIndex;
    boolean jumped;
}
