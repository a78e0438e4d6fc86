/*
 * Reads a gzip-compressed binary scene stream into a node tree. parseScene reads a version float,
 * trims the per-descriptor field templates to match older layouts, reads three bit-precision
 * bytes, then the root node record, the routes and the viewpoint name. Node records recurse
 * through readFields and readFieldValue, and some fields go through bit-packed delta readers that
 * share the bitBuffer/bitsLeft state through readBits. A second phase, run on a new thread or
 * inline, streams per-node updates in the order of the scene's stream list and then loads textures
 * through a cache.
 */
package wobs.scene3d.player;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Parser for gzip-compressed binary X3D scene files.
 */
public class Parser implements Runnable
{  private X3DScene currentScene;
   protected Browser browser;
   private boolean prefetch;
   protected DataInputStream input;
   /**
    * Maps node names already read to their nodes, so a later record with the same non-empty name
    * becomes a USE instance instead of a new node.
    */
   private Hash nodeTable;
   private Hash textureCache;
   /**
    * Directory of the scene URL; texture paths are resolved against it in loadTextures.
    */
   private URL baseUrl;
   /**
    * Bit-reader state: bitsLeft counts the unread low bits of bitBuffer, which readBits consumes
    * most significant bit first.
    */
   private int bitsLeft;
   private int bitsX, bitsY, bitsZ;   // bit precisions read from the file header
   private int bitBuffer;
   /**
    * One byte array per node descriptor; each byte packs a field type in its upper six bits and a
    * depth in its low two bits, and the array length gives the field count.
    */
   private final byte[][] templates={};

   protected Parser(Browser browser)
   {  nodeTable=new Hash();
      prefetch=false;
      textureCache=new Hash();
      this.browser=browser;
   }
   /**
    * Reads only the leading float and returns -1 if opening or reading fails; a negative stored
    * value marks a file whose header is followed by a license string.
    */
   public static float readVersion(URL url, Browser browser)
   {  float n= -1;
      try(DataInputStream in=new DataInputStream(new GZIPInputStream(browser.getResource(url))))
      {  n=in.readFloat();
      }
      catch(Exception e)
      {  e.printStackTrace();
      }
      return n;
   }
   /**
    * A fresh parser per call, so name table, caches and bit-reader state never carry over between
    * scenes.
    */
   protected static X3DScene parseScene(URL url, boolean isThreaded, boolean prefetch, Browser browser)
   {  return new Parser(browser).parseScene(url, isThreaded, prefetch);
   }
   protected X3DScene parseScene(URL url, boolean isThreaded, boolean prefetch)
   {  X3DScene scene=null;
      try
      {  this.prefetch=prefetch;
         baseUrl=new URL(getDirectory(url.toString()));
         input=new DataInputStream(new GZIPInputStream(browser.getResource(url), 2048));
         float version=input.readFloat();
         // A negative version means a UTF license string follows, which the browser checks before
         // the sign is dropped.
         if(version < 0)
         {  String password=input.readUTF();
            browser.checkFileLicense(password);
            version= -version;
         }
         // Each upgrade step trims templates to the older layout and bumps the version so the
         // following steps apply too; 5.0 passes through all four. Versions are compared as exact
         // floats, so the file must hold those exact values.
         if(version == 5f || version == 5.01f)
         {  templates[51]=(byte[])ArrayWrapper.removeAt(templates[51], templates[51].length - 1);
            version=5.02f;
         }
         if(version == 5.02f)
         {  templates[56]=(byte[])ArrayWrapper.removeAt(templates[56], templates[56].length - 1);
            version=5.03f;
         }
         if(version == 5.03f)
         {  templates[27]=(byte[])ArrayWrapper.copyArray(templates[27], 0, new byte[templates[27].length - 6], 0, templates[27].length - 6);
            version=5.04f;
         }
         if(version == 5.04f)
         {  templates[56]=(byte[])ArrayWrapper.removeAt(templates[56], templates[56].length - 1);
            templates[51]=(byte[])ArrayWrapper.copyArray(templates[51], 0, new byte[templates[51].length - 4], 0, templates[51].length - 4);
            version=5.05f;
         }
         // After the upgrade chain anything older is rejected; the thrown exception is caught
         // below, so the caller gets null.
         if(version < 5.05f)
         {  System.err.println(decodeText("")+url.getFile()+decodeText("")+5.05f+decodeText(""));
            throw new RuntimeException();
         }
         if(version > 5.05f)
         {  System.err.println(decodeText("")+url.getFile()+decodeText("")+version+decodeText("")+5.05f+decodeText(""));
         }
         // Three header bytes; bitsX and bitsY are the default widths for the delta readers, bitsZ
         // feeds readDelta3's shift.
         bitsX=input.read();
         bitsY=input.read();
         bitsZ=input.read();
         // The root record is read with name storage on, so every named node lands in nodeTable
         // for USE lookups.
         scene=(X3DScene)readNodeRecord(true);
         scene.fontSizeHint=bitsX;
         scene.fontScaleHint=bitsY;
         // Routes come after the whole tree because their indices point into
         // scene.createNodeList().
         readRoutes(scene);
         scene.viewpointNode=scene.getNode(input.readUTF());
         currentScene=scene;
         // Threaded mode returns a scene still being filled, with isStreaming set before the
         // thread starts; inline mode rereads currentScene because run sets it to null on failure.
         if(isThreaded)
         {  scene.isStreaming=true;
            new Thread(this).start();
         }
         else
         {  run();
            scene=currentScene;
      }  }
      catch(Exception e)
      {  e.printStackTrace();
         scene=null;
         try
         {  input.close();
         }
         catch(Exception x)
         {
         }
      }
      return scene;
   }
   /**
    * Runs the streaming phase after a short pause, resets the scene clock and closes the stream;
    * on failure currentScene becomes null, which makes an inline parseScene return null.
    */
   public void run()
   {  try
      {  try
         {  Thread.sleep(100);
         }
         catch(Exception t)
         {
         }
         streamNodes(currentScene);
         currentScene.currentTime=0;
         input.close();
      }
      catch(Exception e)
      {  e.printStackTrace();
         currentScene=null;
         try
         {  input.close();
         }
         catch(Exception x)
         {
         }
   }  }
// --- factories
   public X3DNode createNode(String name, int descriptor, X3DField[] fields)
   {  switch(descriptor)
      {  case 14:
         case 33:
         case 43:
            return new X3DLightNode(name, descriptor, fields);
         case 54:                   // Scene
            X3DScene scene=new X3DScene(name, fields);
            scene.fontSizeHint=bitsX;
            scene.fontScaleHint=bitsY;
            return scene;
         case 39:
            return new X3DShapeNode(name, fields);
         // Descriptors not listed above get the generic node class, which still keeps the
         // descriptor.
         default:
            return new X3DDefaultNode(name, descriptor, fields);
   }  }
   public X3DField createField(int type, int depth, Object value)
   {  return new X3DField(type, depth, value);
   }
// --- layer: tags and fields
   public static X3DNode readNode(DataInputStream input, Browser browser)
   {  Parser n=new Parser(browser);
      n.input=input;
      X3DNode node=null;
      try
      {  node=n.readNodeRecord(true);
      }
      catch(Exception e)
      {  e.printStackTrace();
      }
      return node;
   }
   /**
    * Reads a UTF name and a type byte; a type byte of 0xFF, or end of stream, yields null. With
    * storeName set, a non-empty name already in nodeTable gives a USE instance and no field data
    * is read for it.
    */
   protected X3DNode readNodeRecord(boolean storeName) throws Exception
   {  X3DNode node=null;
      String nodeName=input.readUTF();
      byte nodeType=(byte)input.read();
      if(nodeType != -1)
      {  X3DNode oldNode=(X3DNode)nodeTable.get(nodeName);
         if(storeName && nodeName.length() > 0 && oldNode != null)
         {  node=oldNode.createUSEInstance();
         }
         else
         {  node=createNode(nodeName, nodeType, readFields(nodeType, storeName));
            if(storeName)
               nodeTable.put(node.getName(), node);
      }  }
      return node;
   }
   /**
    * Field count and types come from templates[descriptor]; e.g. a template byte 0x1D gives type 7
    * and depth 1. Certain descriptor/index pairs use the compact array decoders instead of
    * readFieldValue, and descriptors 10, 46 and 28 decode every field that way.
    */
   private X3DField[] readFields(int descriptor, boolean isOrigin) throws Exception
   {  // read packed indices
      byte[] nodeData=templates[descriptor];
      Object a;
      X3DField[] fields=new X3DField[nodeData.length];
      for(int i=0; i < fields.length; i++)
      {  int type=(nodeData[i] >> 2);
         int depth=(nodeData[i] & 3);
         if(descriptor == 21 && (i == 3 || i == 4 || i == 11 || i == 13))
         {  a=readSparseIndices();
         }
         else if(descriptor == 22 && (i == 3 || i == 4))
         {  a=readSparseIndices();
         }
         else if(descriptor == 10)
         {  a=readDelta3(bitsX);
         }
         else if(descriptor == 46)
         {  a=readDelta2(bitsY);
         }
         else if(descriptor == 28)
         {  a=readInts();
         }
         else if(descriptor == 11 && i == 2)
         {  a=readDeltaN(fields[1].getValuesCount());
         }
         else if(descriptor == 29 && i == 2)
         {  a=readIntsAlt();
         }
         else
         {  a=readFieldValue(type, isOrigin);
         }
         fields[i]=createField(type, depth, a);
      }
      // append default values for fields missing in older files
      if(descriptor == 51 && fields.length <= 17)
      {  fields=(X3DField[])ArrayWrapper.append(fields, createField(10, 3, new int[]
         {  0, 0, 0
         }));
      }
      // A 38-field record gets both floats (5 then 1); a 39-field record only the 1.
      if(descriptor == 56 && fields.length <= 39)
      {  if(fields.length <= 38)
            fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
            {  5}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  1}));
      }
      if(descriptor == 27 && fields.length <= 12)
      {  fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  1}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  1}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  3}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(0, 0, new boolean[]
         {  false}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(0, 0, new boolean[]
         {  false}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(0, 0, new boolean[]
         {  false}));
      }
      if(descriptor == 51 && fields.length <= 21)
      {  fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  -65535}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  65535}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  -65535}));
         fields=(X3DField[])ArrayWrapper.append(fields, createField(7, 0, new float[]
         {  65535}));
      }
      return fields;
   }
   /**
    * Reads one short per stream-list entry: a negative short is followed by a name and no update
    * data, while a non-negative one indexes the stream list and its update data follows. A stop
    * request closes the stream and leaves isStreaming set.
    */
   private void streamNodes(X3DScene scene)
   {  ArrayWrapper.Obj completeNodeList=scene.createStreamNodeList();
      ArrayWrapper.Obj finalNodeList=new ArrayWrapper.Obj(1);
      ArrayWrapper.Obj finalNodeTasks=new ArrayWrapper.Obj(1);
      short index;
      X3DNode node=null;
      try
      {  input.readBoolean();
         for(int i=0; i < completeNodeList.getSize(); i++)
         {  if(browser.isStopped())
            {  input.close();
               return;
            }
            if((index=input.readShort()) < 0) // negative: node referenced by name
               finalNodeList.add(scene.getNode(input.readUTF()));
            else
            {  node=(X3DNode)completeNodeList.get(index);
               finalNodeList.add(node);
               applyNodeUpdates(finalNodeTasks, node, scene);
            }
         }
         // This child of scene node 5 also gets update data; the stream is closed right after
         // because texture loading reads nothing more from it.
         applyNodeUpdates(finalNodeTasks, scene.getNode(5).getNode(27), scene);
         input.close();
         finalNodeTasks.add(scene.getNode(5));
         for(int i=0; i < finalNodeTasks.getSize(); i++)
         {  if(browser.isStopped())
               return;
            // An int[] task applies its first value to the node right after it and consumes both
            // entries; other nodes get 0, e.g. [int[]{7}, A, B] loads (7, A) then (0, B).
            if(finalNodeTasks.get(i)instanceof int[])
            {  loadTextures(((int[])finalNodeTasks.get(i))[0], (X3DNode)finalNodeTasks.get(i + 1));
               i++;
            }
            else
               loadTextures(0, (X3DNode)finalNodeTasks.get(i));
         }
         scene.isStreaming=false;
      }
      catch(Exception e)
      {  e.printStackTrace();
         // Rethrown so run sees the failure and clears currentScene.
         throw new RuntimeException();
   }  }
   /**
    * For a type-39 node a flag byte precedes the geometry data: 0xFF skips it all, bits 1, 2, 4
    * and 8 each skip one optional array, and the sparse index arrays are read whenever the byte is
    * not 0xFF. Reads must follow the writer's order exactly.
    */
   private void applyNodeUpdates(ArrayWrapper.Obj tasks, X3DNode node, X3DScene scene) throws IOException, Exception
   {  boolean isOrigin=scene == null ? false : scene.isStreaming;
      if(node.getType() == 39)
      {  int absentParts=input.read();
         X3DNode geometry=node.getNode(1);
         if(geometry.getType() == 21)
         {  if(absentParts != 0xff)
            {  if((absentParts & 1) == 0)
                  geometry.getNode(1).getField(0).set(isOrigin, readDelta3(bitsX));
               geometry.getField(4).set(isOrigin, readSparseIndices());
               geometry.getField(13).set(isOrigin, readSparseIndices());
               if((absentParts & 2) == 0)
               {  X3DNode[] tt=geometry.getNode(6).getNodeArray(0);
                  for(int i=0; i < tt.length; i++)
                     tt[i].getField(0).set(isOrigin, readDelta2(bitsY));
               }
               geometry.getField(3).set(isOrigin, readSparseIndices());
               if((absentParts & 4) == 0)
                  geometry.getNode(0).getField(0).set(isOrigin, readFieldValue(17, true));
               geometry.getField(11).set(isOrigin, readSparseIndices());
               if((absentParts & 8) == 0)
                  geometry.getNode(5).getField(0).set(isOrigin, readInts());
            }
            // Queues the int array, each node of the appearance array and one more node; with
            // prefetch set these pile up across nodes for streamNodes to process later.
            tasks.add(node.getNode(0).getNode(0).getIntArray(1));
            X3DNode[] tt=node.getNode(0).getNode(1).getNodeArray(5);
            for(int i=0; i < tt.length; i++)
               tasks.add(tt[i]);
            tasks.add(node.getNode(0).getNode(0).getNode(6));
            // Here every queued node uses the int array's first value except the last, which uses
            // 0; indexing from 0 relies on tasks being empty on entry, which the clear keeps true.
            if(!prefetch)
            {  for(int i=0; i < tt.length; i++)
                  loadTextures(((int[])tasks.get(0))[0], (X3DNode)tasks.get(i + 1));
               loadTextures(0, (X3DNode)tasks.get(1 + tt.length));
               tasks.clear();
         }  }
         else if(geometry.getType() == 22)
         {  if(absentParts != 0xff)
            {  if((absentParts & 1) == 0)
                  geometry.getNode(1).getField(0).set(isOrigin, readDelta3(bitsX));
               geometry.getField(4).set(isOrigin, readSparseIndices());
               geometry.getField(3).set(isOrigin, readSparseIndices());
               if((absentParts & 4) == 0)
                  geometry.getNode(0).getField(0).set(isOrigin, readFieldValue(17, true));
            }
         }
         else if(geometry.getType() == 34)
         {  if(absentParts != 0xff)
            {  if((absentParts & 1) == 0)
                  geometry.getNode(1).getField(0).set(isOrigin, readDelta3(bitsX));
               if((absentParts & 4) == 0)
                  geometry.getNode(0).getField(0).set(isOrigin, readFieldValue(17, true));
      }  }  }
      else if(node.getType() == 11)
      {  Object keys=readFieldValue(18, true);
         node.getField(1).set(isOrigin, keys);
         node.getField(2).set(isOrigin, readDeltaN(Array.getLength(keys)));
      }
      else if(node.getType() == 29)
      {  node.getField(1).set(isOrigin, readFieldValue(18, true));
         node.getField(2).set(isOrigin, readIntsAlt());
      }
      else if(X3DNode.isInterpolator(node.getType()))
      {  node.getField(1).set(isOrigin, readFieldValue(18, true));
         // Values are decoded by the type that field 2 already declares.
         node.getField(2).set(isOrigin, readFieldValue(node.getField(2).getType(), true));
   }  }
   /**
    * Works only when field 3 or 4 holds a string. An empty one still resolves to the base
    * directory. A malformed URL leaves the texture null and uncached, so a later call retries.
    */
   protected void loadTextures(int bkgIndex, X3DNode appearanceNode)
   {  if(appearanceNode.getString(3).length() > 0 || appearanceNode.getString(4).length() > 0) // texture URLs
      {  Texture3D texture=(Texture3D)textureCache.get(Texture3D.nodeKey(appearanceNode));
         if(texture == null)
         {  try
            {  texture=browser.loadTexture(new URL(baseUrl, appearanceNode.getString(3)).toString(), new URL(baseUrl, appearanceNode.getString(4)).toString());
               textureCache.put(Texture3D.nodeKey(appearanceNode), texture);
            }
            catch(MalformedURLException ex)
            {  ex.printStackTrace();
         }  }
         // The non-short-circuit | evaluates both checks; a texture is assigned only if image 0 is
         // not loaded yet, so an existing one is kept.
         if(texture != null && (texture.hasColorImage() | texture.hasAlphaImage()))
            if( !appearanceNode.getImage(0).isLoaded())
               appearanceNode.getField(0).set(currentScene == null ? false:currentScene.isStreaming, texture);
   }  }
   /**
    * Each route is a source node index, a source field byte, a destination index and a destination
    * field byte; Java's left-to-right argument evaluation keeps these reads in stream order. A
    * count of zero or less adds none.
    */
   private void readRoutes(X3DScene scene) throws Exception
   {  int nRoutes;
      ArrayWrapper.Obj nodeList=scene.createNodeList();
      nRoutes=input.readInt();
      while(--nRoutes >= 0) // add routes
         scene.addRoute(((X3DNode)nodeList.get(input.readInt())).getField(input.read()), ((X3DNode)nodeList.get(input.readInt())).getField(input.read()));
   }
   // --- layer: vector field values
   protected Object readDelta2(int axis0) throws Exception
   {  int n=input.readInt();
      int[] t=new int[n];
      if(n > 0)
      {  final int size=10; // frame length
         // E.g. a stored byte of 11 with axis0 of 8 gives a shift of 4, so a raw value 3 becomes
         // 48.
         int scale=input.readByte() + 1 - axis0;
         scale=Math3D.nonNegative(scale);
         t[0]=readBits(axis0, true) << scale; // base signed value
         t[1]=readBits(axis0, true) << scale; // base signed value
         int idx0, idx1, axis1=0, axis2=0;
         int unitSize=1;
         // unitSize starts at 1, so a width header precedes the first delta pair and then every 10
         // pairs; each component's 1-bit flag, when set, replaces its width with a 5-bit value,
         // and deltas take width+1 bits.
         for(int i=2; i < t.length; i+=2)
         {  if(--unitSize == 0)
            {  if(readBits(1, false) != 0)
                  axis1=readBits(5, false);
               if(readBits(1, false) != 0)
                  axis2=readBits(5, false);
               unitSize=size; // frame size
            }
            idx0=i - 2;
            idx1=i - 1;
            t[i]=t[idx0] + (readBits(axis1 + 1, true) << scale);
            t[i + 1]=t[idx1] + (readBits(axis2 + 1, true) << scale);
         }
         // Drops the padding bits of the last partial byte so the next read starts at a fresh
         // input byte.
         bitsLeft=bitBuffer=0; // reset bit reader
      }
      return t;
   }
   protected Object readDelta3(int axis0) throws Exception
   {  int n=input.readInt();
      int[] t=new int[n];
      if(n > 0)
      {  final int size=6; // frame length
         int scale=bitsZ + 1 - axis0;
         scale=Math3D.nonNegative(scale);
         t[0]=readBits(axis0, true) << scale; // base signed value
         t[1]=readBits(axis0, true) << scale;
         t[2]=readBits(axis0, true) << scale;
         int idx0, idx1, idx2, axis1=0, axis2=0, axis3=0;
         int unitSize=1;
         for(int i=3; i < t.length; i+=3)
         {  if(--unitSize == 0)
            {  if(readBits(1, false) != 0)
                  axis1=readBits(5, false);
               if(readBits(1, false) != 0)
                  axis2=readBits(5, false);
               if(readBits(1, false) != 0)
                  axis3=readBits(5, false);
               unitSize=size; // frame size
            }
            idx0=i - 3;
            idx1=i + 1 - 3;
            idx2=i + 2 - 3;
            t[i]=t[idx0] + (readBits(axis1 + 1, true) << scale);
            t[i + 1]=t[idx1] + (readBits(axis2 + 1, true) << scale);
            t[i + 2]=t[idx2] + (readBits(axis3 + 1, true) << scale);
         }
         bitsLeft=bitBuffer=0; // reset bit reader
      }
      return t;
   }
   private Object readDeltaN(int multiplicity) throws Exception
   {  int n=input.readInt();
      int[] t=new int[n];
      if(n > 0)
      {  int scale=input.readByte() + 1 - bitsX;
         scale=Math3D.nonNegative(scale);
         final int size=5; // bit width of the step size
         int offset, idx0, idx1, axis;
         // E.g. n=6 and multiplicity 3 give 2, so column 0 fills t[0], t[2], t[4]; if n is not a
         // multiple, trailing entries stay 0.
         offset=t.length / multiplicity;
         for(int i=0; i < offset; i++) // init
         {  t[i]=readBits(bitsX, true) << scale;
            axis=readBits(size, false);
            for(int j=1; j < multiplicity; j++)
            {  idx0=offset * j + i;
               idx1=offset * (j - 1) + i;
               t[idx0]=t[idx1] + (readBits(axis + 1, true) << scale);
         }  }
         bitsLeft=bitBuffer=0; // reset bit reader
      }
      return t;
   }
   protected Object readInts() throws Exception
   {  int n=input.readInt();
      int[] t=new int[n];
      for(int i=0; i < n; i++)
         t[i]=input.readInt();
      return t;
   }
   private Object readIntsAlt() throws Exception
   {  int n=input.readInt();
      int[] t=new int[n];
      for(int i=0; i < n; i++)
         t[i]=input.readInt();
      return t;
   }
   protected Object readSparseIndices() throws Exception
   {  int n=input.readInt();
      int[] t=new int[n];
      if(n > 0)
      {  int idx0=0, idx1=0, offset=3, unitSize=0, axis=0;
         t[idx1]=input.readInt();
         int diff=t[idx1];
         for(int i=1; i < t.length; i++)
         {  if(idx0 == unitSize)
            {  if(readBits(1, false) != 0)
                  axis=readBits(5, false);
               unitSize+=offset; // step size
            }
            // E.g. 10, then flag 1 delta 2 gives 12, flag 0 gives -1, flag 1 delta 1 gives 13;
            // deltas skip the markers.
            if(readBits(1, false) != 0)
            {  idx1=i;
               t[idx1]=diff + readBits(1 + axis, true);
               diff=t[idx1];
            }
            else
            {  idx1=i;
               t[idx1]= -1;
               idx0++;
            }
         }
         bitsLeft=bitBuffer=0; // reset bit reader
      }
      return t;
   }
   // --- layer: field values
   private Object readFieldValue(int type, boolean isOrigin) throws Exception  // reads a field value
   {  Object o;
      int n=1;
      // Types 11 and above carry a count; single types read one value, except types 5, 9 and 10,
      // which read 4 floats, 2 ints and 3 ints.
      if(type >= 11)
         n=input.readInt(); // multi-valued types carry a count
      if(type == 0 || type == 11)
      {  boolean[] t=new boolean[n];
         for(int i=0; i < n; i++)
            t[i]=input.readBoolean();
         o=t;
      }
      else if(type == 1 || type == 12)
      {  String[] t=new String[n];
         for(int i=0; i < n; i++)
            t[i]=input.readUTF();
         o=t;
      }
      else if(type == 3 || type == 14)
      {  X3DNode[] t=new X3DNode[n];
         for(int i=0; i < n; i++)
            t[i]=readNodeRecord(isOrigin);
         o=t;
      }
      else if(type == 4 || type == 15)
      {  Texture3D[] t=new Texture3D[n];
         for(int i=0; i < n; i++)
            t[i]=new Texture3D();
         o=t;
      }
      else if(type == 7 || type == 18 || type == 5 || type == 16)
      {  if(type == 5)
            n=4;
         float[] t=new float[n];
         for(int i=0; i < n; i++)
            t[i]=input.readFloat();
         o=t;
      }
      else if(type == 8 || type == 19)
      {  double[] t=new double[n];
         for(int i=0; i < n; i++)
            t[i]=input.readDouble();
         o=t;
      }
      else
      {  // integer arrays
         if(type == 9)
            n=2;
         else if(type == 10)
            n=3;
         int[] t=new int[n];
         for(int i=0; i < n; i++)
            t[i]=input.readInt();
         o=t;
      }
      return o;
   }
// --- layer: bit stream
   private int readBits(int bits, boolean isSigned) throws Exception
   {  int t=0;
      int remaining=bits;
      while(remaining > 0)
      {  if(bitsLeft == 0)
         {  bitBuffer=input.read();  // read input buffer
            if(bitBuffer < 0)
               throw new EOFException();
            bitsLeft=8; // set free bits
         }
         t=(t << 1) | ((bitBuffer >> (bitsLeft - 1)) & 0x01); // write bit
         bitsLeft-- ; // set number of bits in the current buffer
         remaining-- ; // decrease bits counter
      }
      if(isSigned)
         t=(t << (32 - bits)) >> (32 - bits); // signed
      return t;
   }
// --- utilities
   public static String getFileName(String filePath)
   {  return filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))+1); // part after the last path separator
   }
   /**
    * Keeps the prefix up to and including the last '/' or '\\'; with no separator the whole string
    * is the file name, so the result is empty.
    */
   public static String getDirectory(String path)
   {  return path.substring(0, path.length()-getFileName(path).length()); // strip filename
   }
   /**
    * E.g. "12-abc" gives "abc"; with no '-' or a non-numeric prefix the exception is swallowed and
    * the name is returned unchanged.
    */
   public static final String stripNumericPrefix(String name)
   {  // drops a leading number followed by '-'
      try
      {  int n=name.indexOf('-');
         Long.parseLong(name.substring(0, n));
         name=name.substring(n+1, name.length());
      }
      catch(Exception e)
      {
      }
      return name;
   }
   private static String decodeText(String s)
   {  char[] caCrypt=s.toCharArray();
      final int cryptLen=caCrypt.length;
      for(int i=0; i < cryptLen; i++)
      {  final char kc;
         switch(i % 5)
         {  case 0:
               kc=47;
               break;
            case 1:
               kc=92;
               break;
            case 2:
               kc=105;
               break;
            case 3:
               kc=4;
               break;
            default:
               kc=70;
         }
         caCrypt[i]=(char)(caCrypt[i] ^ kc);
      }
      return new String(caCrypt);
   }
}
