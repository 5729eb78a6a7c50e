/*
 * Checks two things. First, ScriptReader.fromStream must assemble a length-prefixed script from a
 * stream that hands out only a few bytes per read. Second, a ScriptRunner given that script must
 * run it by itself while the test only polls. The second test swaps the callbacks for an anonymous
 * ScriptBase that stores any text passed to onSay.
 */
package com.obvilio.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import com.obvilio.game.GameConfig;

/** Scripts read from a stream and run on the runner's own thread. */
public class ScriptRunnerTest {

	/** s32 length; version 1, one statement: op 704 (go on with shared script 1 of script.bin) */
	private static final byte[] GO_ON = { 0, 0, 0, 15, 1, 0, 0, 0, 1, 4, 0x02, (byte) 0xC0, 1, 2, 0, 0, 0, 0, 1 };

	/**
	 * Written by onSay on the runner's thread and polled by the test thread, so volatile is what
	 * makes the stored text visible to the loop.
	 */
	private volatile String said;

	@Test
	public void aScriptIsReadWholeFromAStreamThatDeliversItInPieces() {
		// Every bulk read returns at most 4 bytes, so the 19-byte array arrives in several pieces.
		// fromStream has to keep reading until the 15 bytes named by the length prefix are in.
		final InputStream pieces = new ByteArrayInputStream(GO_ON) {
			public synchronized int read(final byte[] b, final int off, final int len) {
				return super.read(b, off, Math.min(len, 4));
			}
		};
		final ScriptReader script = ScriptReader.fromStream(pieces);
		assertNotNull(script);
		assertEquals(1, script.getVersion());
		// These reads walk GO_ON past the version byte: s32 count 1, then tag 4 for a call, then
		// 0x02 0xC0 = 704 read as a two-byte op.
		assertEquals("one statement", 1, script.readInt(4));
		assertEquals("a call", 4, script.readInt(1));
		assertEquals(704, script.readInt(2));
	}

	@Test
	public void theThreadedRunnerGoesOnWithTheScriptItLoads() throws InterruptedException {
		GameConfig.loadScriptData();
		final ScriptRunner runner = new ScriptRunner(ScriptReader.fromStream(new ByteArrayInputStream(GO_ON)),
				new ScriptBase(null) {
					public void onSay(final String text) {
						said = text;
					}

					public boolean isRunning() {
						return true;
					}

					public void onProgress(final int actorId, final int value, final int flag) {
					}

					public void onMessage(final int type, final String text, final int arg1, final int arg2) {
					}

					public boolean isSkipping() {
						return false;
					}

					public int getCount() {
						return 0;
					}

					public void onTalk(final String first, final String second, final String third) {
					}
				});
		runner.setRunning(true);
		// Polls at most 200 times at 10 ms each, about two seconds, and stops as soon as onSay has
		// stored a text.
		for (int i = 0; i < 200 && said == null; i++)
			Thread.sleep(10);
		// The expected line is the single say statement of entry 1 in the shared scripts, the
		// entry GO_ON's one call names with argument 1.
		assertEquals("旁白：石碑的光芒散去，北方的道路打开了。", said);
	}
}
