/*
 * Serializes objects to files with Kryo, with registration turned off so classes need not be
 * registered first. Plain objects go through WriteKryo and ReadKryo. A Library.UnNormalized uses a
 * chunked layout written by WriteCellKryo and read back by ReadCellKryo: the properties, the cell
 * count, one cell-index map per block of cells, then each cell, each ending its own chunk. The
 * reader must walk the chunks in exactly that order.
 */
package com.lorravik.common.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.InputChunked;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.io.OutputChunked;
import com.lorravik.common.serialization.SerializationHelper;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.LibraryProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoUtils {

  /**
   * Number of cells covered by each cell-index map chunk.
   */
  private static final int mapPartition = 100;

  public static void WriteKryo(Object obj, String file) {
    Kryo kryo = new Kryo();
    Output output = new Output(SerializationHelper.getFileOutputStream(file));
    kryo.setRegistrationRequired(false);
    kryo.writeObject(output, obj);
    output.close();
  }

  public static void WriteCellKryo(Library.UnNormalized unlibrary, String file) {
    Kryo kryo = new Kryo();
    OutputChunked output = new OutputChunked(SerializationHelper.getFileOutputStream(file));
    kryo.setRegistrationRequired(false);

    kryo.writeObject(output, unlibrary.properties);
    output.endChunks();

    // The count gets its own chunk so the reader can work out how many index-map chunks come
    // before the cells.
    output.writeInt(unlibrary.cells.size());
    output.endChunks();

    WriteCellMap(kryo, output, unlibrary.cells);
    for (Cell.UnNormalized cell : unlibrary.cells) {
      kryo.writeObject(output, cell);
      output.endChunks();
    }
    output.close();
  }

  private static void WriteCellMap(Kryo kryo, OutputChunked output, List<Cell.UnNormalized> cells) {
    int index = 0;
    HashMap<Integer, Integer> cellIndex = new HashMap<Integer, Integer>();
    for (Cell.UnNormalized cell : cells) {
      // Every 100th cell starts a new map; the filled map is written before it is cleared and
      // reused, so 250 cells give maps for positions 0–99, 100–199 and 200–249.
      if (index % mapPartition == 0) {
        if (!cellIndex.isEmpty()) {
          kryo.writeObject(output, cellIndex);
          output.endChunks();
        }
        cellIndex.clear();
      }
      // Keys are the hash of the cell's memoirName and values its position in the cell list.
      cellIndex.put(cell.memoirName.hashCode(), index++);
    }
    if (!cellIndex.isEmpty()) {
      kryo.writeObject(output, cellIndex);
      output.endChunks();
    }
  }

  public static Library.UnNormalized ReadCellKryo(String file) {
    Kryo kryo = new Kryo();
    kryo.setRegistrationRequired(false);
    InputChunked input = new InputChunked(SerializationHelper.getInputStreamFromFie(file));

    LibraryProperties.UnNormalized libProp = kryo.readObject(input,
        LibraryProperties.UnNormalized.class);

    List<Cell.UnNormalized> cells = new ArrayList<Cell.UnNormalized>();
    
    //Read and discard last chunk
    input.nextChunks();
    int size = input.readInt();
    
    input.nextChunks();
    // Skip the cell index maps
    for(int i=0; i <= (size -1)/ mapPartition; i++){
      input.nextChunks();
    }
    
    for (int t = 0; t < size; t++) {
      cells.add(kryo.readObject(input, Cell.UnNormalized.class));
      input.nextChunks();
    }
    return new Library.UnNormalized(libProp, cells);
  }

  public static <T> T ReadKryo(Class<T> clazz, String file) {
    Kryo kryo = new Kryo();
    kryo.setRegistrationRequired(false);
    Input input = new Input(SerializationHelper.getInputStreamFromFie(file));
    T ret = kryo.readObject(input, clazz);
    input.close();
    return ret;
  }

  @SuppressWarnings("deprecation")
  public static <T> T ReadKryoNoCtor(Class<T> clazz, String file) {
    Kryo kryo = new Kryo();
    kryo.setRegistrationRequired(false);
    // StdInstantiatorStrategy creates objects without calling a constructor, so classes lacking a
    // no-argument constructor can be read.
    kryo.setInstantiatorStrategy(new StdInstantiatorStrategy());
    Input input = new Input(SerializationHelper.getInputStreamFromFie(file));
    T ret = kryo.readObject(input, clazz);
    input.close();
    return ret;
  }
}
