package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** A running model written with Java serialization and read back runs on to the same result */
class SnapshotTest {

	/** Runs the model to the end of the example's two hours, returns what it prints */
	private static String runOn(RailYardExample model) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			model.getEngine().runUntil(7200);
			return printed + model.disposeOut.toString() + model.disposeCut + model.couple;
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void restoredModelRunsOnToTheSameResult() throws Exception {
		RailYardExample model = new RailYardExample(new com.xj.anylogic.engine.Engine());
		model.create();
		model.start();
		model.getEngine().runUntil(610);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(model);
		}
		RailYardExample restored = (RailYardExample) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		String original = runOn(model);
		assertTrue(original.contains("left the yard through entry"), original);
		assertEquals(original, runOn(restored));
	}
}
