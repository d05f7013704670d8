/*
 * Reads a c3t JSON model and, for each mesh with no texture-coordinate attribute, gives the
 * materials its parts use a generated 2x2 PNG filled with the material's diffuse colour. It also
 * appends a constant 0.5,0.5 texture coordinate to every vertex of that mesh. A mesh part is
 * linked to its material through the node parts whose meshpartid matches the part id, and those
 * node parts also gain an empty uvMapping. If anything changed, the whole model is written to
 * out.c3t, and the textures are written beside it in the working directory.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessC3TApp
{
	public static void main(String[] args) throws Exception
	{
		// With no arguments only the usage text is printed, and the program exits with status 0.
		if (args.length == 0)
		{
			System.out.println("ProcessC3T: A post processor to create cocos2d-x compatible Sprite3D files for 3D models with baked in colour rather than UV wrapped texture files.");
			System.out.println("Usage: java -jar ProcessC3T f");
			System.out.println("Where f = an absolute or relative path to a c3t file created by fbx-conv");
			System.exit(0);
		}
	
		// Lines are joined without newlines; JSON whitespace carries no meaning, so parsing still
		// works.
		BufferedReader reader = new BufferedReader(new FileReader(new File(args[0])));
		
		String line = null;
		StringBuffer sb = new StringBuffer("");
		while ((line = reader.readLine()) != null)
		{
			sb.append(line);
		}
		reader.close();

		JSONObject root = new JSONObject(sb.toString());
		// Set whenever a material gets a texture or a mesh's vertices are rebuilt, and it alone
		// decides whether anything is written.
		boolean writeNewC3t = false;

		// Keyed by mesh index, so a second part of the same mesh cannot append a second pair of
		// coordinates to each vertex.
		HashMap<Integer, Boolean> meshHadExtraTexCoordsAdded = new HashMap<Integer, Boolean>();
		
		for (int i = 0; i < root.getJSONArray("meshes").length(); i++)
		{
			meshHadExtraTexCoordsAdded.put(new Integer(i), new Boolean(false));
			// Detect the vertex attribute for texture coordinates; if there isn't one it gets added
			boolean hasTexCoords = false;
			
			JSONArray attributes = root.getJSONArray("meshes").getJSONObject(i).getJSONArray("attributes");
			for (int j = 0; j < attributes.length(); j++)
			{
				// A prefix test, so names such as VERTEX_ATTRIB_TEX_COORD1 also count as texture
				// coordinates.
				if (attributes.getJSONObject(j).getString("attribute").indexOf("VERTEX_ATTRIB_TEX_COORD") == 0)
				{
					hasTexCoords = true;
					break;
				}
			}
			
			if (!hasTexCoords)
			{
			
				// Mesh part list
				for (int j = 0; j < root.getJSONArray("meshes").getJSONObject(i).getJSONArray("parts").length(); j++)
				{
					// Get its material ID
					String partID = root.getJSONArray("meshes").getJSONObject(i).getJSONArray("parts").getJSONObject(j).getString("id");
					// Stays null if no node part references this part; equals(null) is then false
					// for every material, so the part is skipped.
					String materialID = null;
					
					for (int k = 0; k < root.getJSONArray("nodes").length(); k++)
					{
						JSONObject node = root.getJSONArray("nodes").getJSONObject(k);
						if (!node.has("parts"))
						{
							continue;
						}
						for (int l = 0; l < node.getJSONArray("parts").length(); l++)
						{
							if (node.getJSONArray("parts").getJSONObject(l).getString("meshpartid").equals(partID))
							{
								materialID = node.getJSONArray("parts").getJSONObject(l).getString("materialid");
								
								// Add "uvMapping" : [[]] if not present
								if (!node.getJSONArray("parts").getJSONObject(l).has("uvMapping"))
								{
									ArrayList<ArrayList<Integer>> list = new ArrayList<ArrayList<Integer>>(1);
									list.add(new ArrayList<Integer>(0));
									// A list holding one empty list, which serializes as [[]].
									root.getJSONArray("nodes").getJSONObject(k).getJSONArray("parts").getJSONObject(l).put("uvMapping", list);
								}
							
							
								// This leaves only the current node's parts; later nodes are still
								// scanned, so if several reference the part, the last one's
								// materialid wins.
								break;
							}
						}
					}
					
					for (int k = 0; k < root.getJSONArray("materials").length(); k++)
					{
						JSONObject material = root.getJSONArray("materials").getJSONObject(k);
						// Only the first material with this id and no textures, or the texture given
						// here for an earlier mesh, is handled, because of the break below.
						if (material.getString("id").equals(materialID) && (!material.has("textures") || ("arbgentex" + k).equals(material.optQuery("/textures/0/id"))))
						{
							// fill out material texture data
							if (!material.has("diffuse"))
							{
								// A material without a diffuse colour is skipped, and later
								// materials with the same id are still tried.
								continue;
							}
							
							// Add entry to each material for a new texture based on 2x2 pixel image saved off for that colour
							ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(1);
							HashMap<String, String> texture = new HashMap<String, String>();
							// The id comes from the material's array index, which keeps it unique
							// and lets the condition above recognize a texture already generated
							// for a material shared with an earlier mesh.
							texture.put("id", "arbgentex"+k);
							texture.put("filename", "arbgentex"+k+".png");
							texture.put("type", "DIFFUSE");
							texture.put("wrapModeU", "REPEAT");
							texture.put("wrapModeV", "REPEAT");
							list.add(texture);
							root.getJSONArray("materials").getJSONObject(k).put("textures", list);
							writeNewC3t = true;
							
							// Create texture
							JSONArray diffuse = root.getJSONArray("materials").getJSONObject(k).getJSONArray("diffuse");
							// The components are read as floats in the range 0 to 1, and the Color
							// constructor throws outside that range; for example, [1.0, 0.5, 0.0]
							// gives RGB 255,128,0.
							Color color = new Color((float)diffuse.getDouble(0), (float)diffuse.getDouble(1), (float)diffuse.getDouble(2));
							
							// All four texels get the same colour, so any UV the mesh samples
							// returns the diffuse colour.
							BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
							image.setRGB(0, 0, color.getRGB());
							image.setRGB(0, 1, color.getRGB());
							image.setRGB(1, 0, color.getRGB());
							image.setRGB(1, 1, color.getRGB());
							// Written relative to the working directory, not the input file, with
							// the same name as the filename entry above.
							ImageIO.write(image, "png", new File("arbgentex" + k + ".png"));
							// Done texturing material...
							
							// If we've already added the texture coords don't repeat it
							if (meshHadExtraTexCoordsAdded.get(new Integer(i)).equals(new Boolean(false)))
							{
								// Rebuild the vertex list with an extra 0.5,0.5 texture coordinate appended to every vertex
							
								int originalFloatsPerVertex = 0;
								int originalVertexArraySize = root.getJSONArray("meshes").getJSONObject(i).getJSONArray("vertices").length();
							
								for (int l = 0; l < root.getJSONArray("meshes").getJSONObject(i).getJSONArray("attributes").length(); l++)
								{
									// Floats per vertex is the sum of attribute sizes; position 3
									// plus normal 3 gives 6.
									originalFloatsPerVertex += root.getJSONArray("meshes").getJSONObject(i).getJSONArray("attributes").getJSONObject(l).getInt("size");
								}
								// Capacity for the larger array: 12 floats at 6 per vertex make 2
								// vertices, giving 2 × 8 = 16.
								ArrayList<Double> newVertices = new ArrayList<Double>((originalVertexArraySize / originalFloatsPerVertex) * (originalFloatsPerVertex + 2));
							
								for (int l = 0; l < originalVertexArraySize; l++)
								{
									newVertices.add(root.getJSONArray("meshes").getJSONObject(i).getJSONArray("vertices").getDouble(l));
									// True after the last float of each vertex; with 6 floats per
									// vertex, that is at l = 5 and l = 11.
									if (((l+1) % originalFloatsPerVertex) == 0)
									{
										newVertices.add(new Double(0.5));
										newVertices.add(new Double(0.5));
									}
								}
								root.getJSONArray("meshes").getJSONObject(i).put("vertices", newVertices);
							
								// Add the vertex attribute
								HashMap<String, Object> texCoordAttribute = new HashMap<String, Object>();
								texCoordAttribute.put("size", new Integer(2));
								texCoordAttribute.put("type", "GL_FLOAT");
								texCoordAttribute.put("attribute", "VERTEX_ATTRIB_TEX_COORD");
								// Appended last, so it matches the two floats added at the end of
								// each vertex and keeps the size sum consistent.
								root.getJSONArray("meshes").getJSONObject(i).getJSONArray("attributes").put(texCoordAttribute);
							
								// Done! Mesh is now OK...
								meshHadExtraTexCoordsAdded.put(new Integer(i), new Boolean(true));
								writeNewC3t = true;
							}
							// Only the first material that gets past the checks is handled for
							// this part.
							break;
						}
						else
						{
							// Try the next material...
						}
					}
				}
			}
			else
			{
				// Mesh has texture coords... do nothing...
			}
		}
		
		if (writeNewC3t)
		{
			StringWriter sw = new StringWriter();
			root.write(sw);
			
			// Overwrites out.c3t in the working directory and leaves the input file unchanged.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter("out.c3t"));
			bufferedWriter.write(sw.toString());
			bufferedWriter.flush();
			bufferedWriter.close();
			System.out.println("Successfully wrote new c3t file & textures");
		}
		else
		{
			// Also reached when meshes lacked coordinates but none of their parts matched a
			// material with a diffuse colour.
			System.out.println("Nothing to do source already has texture information...");
		}
	}
}
