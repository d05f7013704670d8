/*
 * Checks ProcessC3TApp end to end by launching it in a child JVM inside a temporary directory,
 * handing it a c3t JSON model written there, then reading back out.c3t and the PNG textures it
 * writes. Inputs come from the untextured.c3t resource, optionally with a second mesh bound to a
 * green material. A textured mesh is expected to go from 6 floats per vertex to 8, ending in
 * 0.5,0.5, and each material with a diffuse colour is expected to get a 2x2 PNG of that colour.
 * Each test calls convert before out or pixel, since those read files the child has just written.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ProcessC3TApp as the jar does, in a child JVM whose working directory is a temporary
 * folder (main writes out.c3t and the PNGs there, and the usage path calls System.exit).
 */
class ProcessC3TAppTest
{
	/**
	 * JUnit gives each test a fresh directory; it is the child's working directory, so every file
	 * the app writes lands here and the usage test can expect it to stay empty.
	 */
	@TempDir
	Path dir;

	private String run(String... args) throws Exception
	{
		// Uses the running JVM's java binary and the test classpath, so the child sees the same
		// classes and the test resources.
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "ProcessC3TApp"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets the returned text and any failure message hold both
		// streams.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// The \A delimiter makes the whole stream a single token; a child that prints nothing
		// yields no token, hence the empty string.
		Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
		String output = scanner.hasNext() ? scanner.next() : "";
		// The exit status must be 0, even on the usage path, and the captured output becomes the
		// failure message.
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/** The one-mesh, one-material (red) c3t of src/test/resources. */
	private static JSONObject untextured()
	{
		// Parsed anew on each call, so a test can edit the tree without touching other runs.
		return new JSONObject(new JSONTokener(ProcessC3TAppTest.class.getResourceAsStream("/untextured.c3t")));
	}

	/** Adds a second mesh like the first, with one part whose node gives it the material green. */
	private static JSONObject addGreenMesh(JSONObject root)
	{
		// Round-tripping through a string gives an independent copy, so renaming its part leaves
		// the first mesh as it was.
		JSONObject mesh = new JSONObject(root.getJSONArray("meshes").getJSONObject(0).toString());
		mesh.getJSONArray("parts").getJSONObject(0).put("id", "shape2_part1");
		root.getJSONArray("meshes").put(mesh);
		JSONObject green = new JSONObject().put("id", "green").put("diffuse", new JSONArray("[0, 1, 0]"));
		root.getJSONArray("materials").put(green);
		root.getJSONArray("nodes").put(new JSONObject("{\"id\": \"n2\", \"parts\": [{\"meshpartid\": \"shape2_part1\", \"materialid\": \"green\"}]}"));
		// Returned so a caller can strip its diffuse colour before converting.
		return green;
	}

	private String convert(JSONObject root) throws Exception
	{
		// Each call overwrites model.c3t, so one test can convert several models in turn.
		Files.write(dir.resolve("model.c3t"), root.toString().getBytes(StandardCharsets.UTF_8));
		return run("model.c3t");
	}

	private JSONObject out() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(dir.resolve("out.c3t")), StandardCharsets.UTF_8));
	}

	private int pixel(String png) throws Exception
	{
		BufferedImage image = ImageIO.read(dir.resolve(png).toFile());
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		// Masks off alpha to compare plain RGB, e.g. opaque red 0xFFFF0000 gives 0xFF0000.
		return image.getRGB(1, 1) & 0xFFFFFF;
	}

	/** The mesh now has 3 vertices of stride 8, each its 6 floats then 0.5,0.5. */
	private static void assertTexCoordsAdded(JSONObject mesh)
	{
		JSONArray vertices = mesh.getJSONArray("vertices");
		assertEquals(3 * 8, vertices.length());
		for (int v = 0; v < 3; v++)
		{
			// Offset 5 is the last of the 6 original floats, e.g. index 13 for v = 1, so this
			// shows the old data stayed in place ahead of the new pair.
			assertEquals(1, vertices.getDouble(v * 8 + 5)); // the normal's z, the vertex's last float
			assertEquals(0.5, vertices.getDouble(v * 8 + 6));
			assertEquals(0.5, vertices.getDouble(v * 8 + 7));
		}
		JSONArray attributes = mesh.getJSONArray("attributes");
		// The new attribute must be appended after the existing ones.
		JSONObject texCoord = attributes.getJSONObject(attributes.length() - 1);
		assertEquals("VERTEX_ATTRIB_TEX_COORD", texCoord.getString("attribute"));
		assertEquals(2, texCoord.getInt("size"));
		assertEquals("GL_FLOAT", texCoord.getString("type"));
	}

	@Test
	void printsUsageWithoutArgument() throws Exception
	{
		// \R splits on any line break; the usage text is expected on the second of exactly three
		// lines.
		String[] lines = run().split("\\R");
		assertEquals(3, lines.length);
		assertTrue(lines[1].startsWith("Usage: java -jar ProcessC3T"));
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void convertsUntexturedC3t() throws Exception
	{
		byte[] input = untextured().toString().getBytes(StandardCharsets.UTF_8);
		assertTrue(convert(untextured()).contains("Successfully wrote new c3t file & textures"));
		// The source file must be left byte for byte unchanged; results go only to out.c3t.
		assertArrayEquals(input, Files.readAllBytes(dir.resolve("model.c3t")));

		JSONObject out = out();
		assertTexCoordsAdded(out.getJSONArray("meshes").getJSONObject(0));
		JSONObject texture = out.getJSONArray("materials").getJSONObject(0).getJSONArray("textures").getJSONObject(0);
		assertEquals("arbgentex0", texture.getString("id"));
		assertEquals("arbgentex0.png", texture.getString("filename"));
		assertEquals("DIFFUSE", texture.getString("type"));
		assertEquals("[[]]", out.getJSONArray("nodes").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getJSONArray("uvMapping").toString());
		assertEquals(0xFF0000, pixel("arbgentex0.png"));
	}

	@Test
	void leavesC3tWithTextureCoordinates() throws Exception
	{
		JSONObject root = untextured();
		// Any attribute named as a texture coordinate, even with a suffix, should make the app
		// stop before writing anything.
		root.getJSONArray("meshes").getJSONObject(0).getJSONArray("attributes").getJSONObject(1).put("attribute", "VERTEX_ATTRIB_TEX_COORD1");
		assertTrue(convert(root).contains("Nothing to do source already has texture information..."));
		assertFalse(new File(dir.toFile(), "out.c3t").exists());
		assertFalse(new File(dir.toFile(), "arbgentex0.png").exists());
	}

	@Test
	void eachMeshAndMaterialIsTexturedOnItsOwn() throws Exception
	{
		// Two meshes without texture coordinates: both get them, and each material its own PNG.
		JSONObject root = untextured();
		addGreenMesh(root);
		convert(root);
		JSONObject out = out();
		assertTexCoordsAdded(out.getJSONArray("meshes").getJSONObject(0));
		assertTexCoordsAdded(out.getJSONArray("meshes").getJSONObject(1));
		// PNG names follow the material's index, so the second material gets arbgentex1.
		assertEquals("arbgentex1.png", out.getJSONArray("materials").getJSONObject(1).getJSONArray("textures").getJSONObject(0).getString("filename"));
		assertEquals(0xFF0000, pixel("arbgentex0.png"));
		assertEquals(0x00FF00, pixel("arbgentex1.png"));

		// A material without "diffuse" gets no texture, and its mesh no coordinates; the
		// arbgentex0.png left from the run above doesn't stop the first mesh.
		root = untextured();
		addGreenMesh(root).remove("diffuse");
		// Removed so the check below proves this run wrote no second PNG.
		Files.delete(dir.resolve("arbgentex1.png"));
		assertTrue(convert(root).contains("Successfully wrote new c3t file & textures"));
		out = out();
		assertTexCoordsAdded(out.getJSONArray("meshes").getJSONObject(0));
		// 18 is 3 vertices of 6 floats, so this mesh kept its original layout.
		assertEquals(18, out.getJSONArray("meshes").getJSONObject(1).getJSONArray("vertices").length());
		assertFalse(out.getJSONArray("materials").getJSONObject(1).has("textures"));
		assertFalse(new File(dir.toFile(), "arbgentex1.png").exists());

		// Two meshes sharing one material both get coordinates.
		root = untextured();
		addGreenMesh(root);
		// Points the second node at red, so both meshes share one material.
		root.getJSONArray("nodes").getJSONObject(1).getJSONArray("parts").getJSONObject(0).put("materialid", "red");
		convert(root);
		assertTexCoordsAdded(out().getJSONArray("meshes").getJSONObject(1));
	}
}
