/*
 * Command-line tool that asks CellDbUtils for one cell's Verilog, lib, db and LEF files, given
 * vendor, tech, lib, words, memory name and corner. It writes one line for each, in that order, to
 * filepaths.txt in the working directory and echoes each line to stdout.
 */
package com.lorravik.common.db;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class LibraryFilesExtractorOfACell {
  public static void main (String[] args) throws IOException {
    // All six positional arguments are required; otherwise it exits with status 1.
    if (args.length != 6) {
      System.out.println("Expected number of arguments = 6, got = " + args.length);
      System.exit(1);
    }

    String vendor= args[0]; 
    String tech= args[1]; 
    String lib= args[2]; 
    String words= args[3]; 
    String memoirname= args[4]; 
    String corner= args[5];


    //writing the results into a text file
    Writer writer =null;
    {
      // Overwrites any existing filepaths.txt.
      writer = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream("filepaths.txt"), "utf-8"));

      //getting verilog files
      File verilogFile=CellDbUtils.getVerilogFile(vendor,tech,lib,words,memoirname);
      if(verilogFile!=null)
      {
        String verilogFilePath=verilogFile.getPath();
        System.out.println(verilogFilePath);
        writer.write(verilogFilePath + "\n");
      }
      else
      {
        // A null result writes this message instead, so the file still has four lines in fixed
        // order.
        System.out.println("The file does not exist.");
        writer.write("The file does not exist." + "\n");
      }
      //getting lib filePath
      List<File> libFiles=CellDbUtils.getLibFile(vendor,tech,lib,words,memoirname,corner);
      if(libFiles!=null)
      {
        String libFile="";
        // Two files are joined with " , ", one file is written alone, and any other count, such as
        // an empty list, leaves a blank line.
        if(libFiles.size()==2)
        {
          libFile=libFiles.get(0).toPath().toString() + " , " + libFiles.get(1).toPath().toString();
        }		
        else if(libFiles.size()==1)
        {
          libFile=libFiles.get(0).toPath().toString();
        }		  
        System.out.println(libFile);
        writer.write(libFile + "\n");
      }
      else
      {
        System.out.println("The file does not exist.");
        writer.write("The file does not exist." + "\n");
      }
      //getting DBfile
      List<File> dbFiles=CellDbUtils.getDbFile(vendor,tech,lib,words,memoirname,corner);
      // Formatted like the lib files above.
      if(dbFiles!=null)
      {
        String dbFile="";
        if(dbFiles.size()==2)
        {
          dbFile=dbFiles.get(0).toPath().toString() + " , " + dbFiles.get(1).toPath().toString();
        }		
        else if(dbFiles.size()==1)
        {
          dbFile=dbFiles.get(0).toPath().toString();
        }		  
        System.out.println(dbFile);
        writer.write(dbFile + "\n");
      }
      else
      {
        System.out.println("The file does not exist.");
        writer.write("The file does not exist." + "\n");
      }
      //getting lef files
      File lefFile=CellDbUtils.getLefFile(vendor,tech,lib,words,memoirname);
      if(lefFile!=null)
      {
        String lefFilePath=lefFile.getPath();
        System.out.println(lefFilePath);
        // Writing the File gives the same text as lefFilePath, since File.toString returns
        // getPath.
        writer.write(lefFile + "\n");
      }
      else
      {
        System.out.println("The file does not exist.");
        writer.write("The file does not exist." + "\n");
      }
      // Closing flushes the buffered lines into the file.
      writer.close();
    }
  }//end of main
}
