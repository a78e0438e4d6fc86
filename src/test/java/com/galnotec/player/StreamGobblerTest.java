/*
 * Checks that a StreamGobbler thread copies each line of its stream to System.out, which is
 * captured for the test and restored afterwards.
 */
package com.galnotec.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StreamGobblerTest {

	@Test
	void echoesEveryLineOfTheStream() throws Exception {
		PrintStream out=System.out;
		ByteArrayOutputStream echoed=new ByteArrayOutputStream();
		System.setOut(new PrintStream(echoed, true));
		try {
			// "\n", "\r\n" and an unterminated last line each come out as one line ending in the
			// platform separator.
			StreamGobbler gobbler=new StreamGobbler(new ByteArrayInputStream("first\nsecond\r\nthird".getBytes()), "out");
			gobbler.start();
			gobbler.join(5000);
		} finally {
			System.setOut(out);
		}
		assertEquals(String.format("first%nsecond%nthird%n"), echoed.toString());
	}
}
