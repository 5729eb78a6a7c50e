/*
 * A scripted actor that, once its stage is triggered and its scene slot is not yet marked used,
 * reads a reward from its trigger's extra bytes, grants it, shows a message, runs its script and
 * signals completion. updateBehaviour only advances while the owner has no dialog open.
 * grantReward turns a type code into one SaveState change plus a text line.
 */
package com.obvilio.game;

import com.obvilio.db.DataManager;
import com.obvilio.engine.Animation;

public class RewardHandler extends ScriptedActor
{
	private int rewardType; //byte
	private int rewardId;

    public RewardHandler(int id, Animation animation)
	{
		super(id, animation);
	}

	public boolean loadFrom(StageData data)
	{
		super.loadFrom(data);
		return true;
	}

	public void updateBehaviour()
	{
	    // The switch has only a default branch, so every state is handled the same:
	    // runStageIfReady is called only while no dialog is open.
	    switch (this.stateIndex) {
        default:
            if (this.owner.dialog == null)
                runStageIfReady();
            break;
	    }
	}

	protected boolean runStageIfReady()
	{
	    switch (this.stateIndex)
	    {
	    // From state 0 a trigger moves to state 1, or to the flagged state value when
	    // hasStateFlags is set; the grant itself waits for a later call.
	    case 0:
            if (isStageTriggered())
            {
                if (hasStateFlags)
                    setState(-2147483647);
                else
                    setState(1);
            }
            break;
        case 1:
            // A slot already marked used in the owner's state stops the grant, returning false
            // without a state change.
            if (!isReady2())
                return false;
            if (owner.getState().isObjectUsed(owner.sceneId, slotId))
                return false;
            // params[0] is the reward type, params[1] its id or amount
            byte[] triggers = owner.findTriggerById(slotId).getExtraBytes();
            if (triggers != null) {
                // Extra bytes are signed, so stored type and id range from -128 to 127. If the
                // trigger has none, the previous type and id are granted again.
                this.rewardType = triggers[0];
                this.rewardId = triggers[1];
            }
            grantReward(this.rewardType, this.rewardId);
            runScript();
            notifyDone();
            break;
        case 2:
        case 3:
        case 5:
            // Unlike state 0, these states change state and grant the reward within the same call
            // once triggered.
            if (isStageTriggered())
            {
                if (hasStateFlags)
                    setState(-2147483644);
                else
                    setState(4);
                if (!isReady2())
                    return false;
                if (owner.getState().isObjectUsed(owner.sceneId, slotId))
                    return false;
                triggers = owner.findTriggerById(slotId).getExtraBytes();
                if (triggers != null)
                {
                    this.rewardType = triggers[0];
                    this.rewardId = triggers[1];
                }
                grantReward(this.rewardType, this.rewardId);
                runScript();
                notifyDone();
            }
            break;
	    }
	    // Every path returns false, including after a successful grant.
	    return false;
	}

	protected boolean isReady2()
	{
		// Always true here, so only the used-slot check gates the grant.
		return true;
	}

	protected void grantReward(int type, int id) {
	    SaveState saveState = SaveState.getInstance();
	    DataManager db = DataManager.getInstance();
	    // Every case adds a quantity of one, or sets a flag or owned mark; unknown type codes
	    // change nothing and show no message.
	    switch (type) {
        case 3:
            saveState.addMaterials(id, 1);
            owner.onText(GameConfig.list01[2] + db.getMissionThing(id).getTitle());
            break;
        case 7:
            saveState.setFlag(id);
            owner.onText(GameConfig.list01[2] + db.getMission(id).getTitle());
            break;
        case 8:
            saveState.setOwned(id);
            owner.onText(GameConfig.list01[2] + db.getNpc(id).getName());
            break;
        case 5:
            saveState.addTallies(id, 1);
            owner.onText(GameConfig.list01[2] + db.getShopItem(id).getName());
            break;
        case 2:
            saveState.addItems(id, 1);
            owner.onText(GameConfig.list01[2] + db.getItem(id).getName());
            break;
        case 9:
            // gold is granted in units of 100
            saveState.addGold(100 * id);
            // Multiplication binds first, so id 5 grants 500 gold and the message holds 500
            // between the two configured strings.
            owner.onText(GameConfig.list01[2] + 100 * id + GameConfig.list01[9]);
            break;
        }
	}
}
