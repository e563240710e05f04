package com.myapp.sqview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the shared handle at the start of each public operation and closes it before returning, so
 * no connection stays open between calls.
 */
public class CDatabase extends SQLiteOpenHelper 
{
	/**
	 * This absolute path is used as the helper's database name, as the target of openDatabase and
	 * as the asset name read in copyDataBase.
	 */
	private static String DB_NAME="/data/data/com.myapp.sqview/databases/sqview.db";

	private final Context myContext;
	/**
	 * Static, so every instance shares one handle, and close() on any instance releases one reference on it.
	 */
	private static SQLiteDatabase myDataBase;

	public CDatabase(Context context) 
	{

		super(context, DB_NAME, null, 1);
		this.myContext = context;
	}	

	//Create database tables if they do not exist
	public void createDataBase() 
	{

		boolean dbExist = checkDataBase();

		if(dbExist) 
		{
			//do nothing - database already exist
		}
		else 
		{

			//By calling this method an empty database will be created into the default system path
			//of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();

			// A failed copy is ignored, and CreateTables still runs below, so the tables exist
			// either way.
			try {
				copyDataBase();
			} 
			catch (IOException e) 
			{
			}
		}
		
		// Runs on every call, whether the file existed or was just copied; the IF NOT EXISTS
		// clauses make this repeatable.
		CreateTables();
	}



	private void CreateTables() 
	{
		
		openDataBase();
		
		//Store music variables here
		myDataBase.execSQL("CREATE TABLE IF NOT EXISTS music("+
				"path varchar(100),speed int, pitch int,"+
				"tempo int, loopset int, loopstop int, marry varchar(100));"
				);

		//Store music variables here
		myDataBase.execSQL("CREATE TABLE IF NOT EXISTS musicdb("+
						"path varchar(100),speed int, pitch int,"+
						"tempo int, loopset double, loopstop double, marry varchar(100));"
						);
		
		// Must follow both CREATE statements because it selects from music and musicdb.
		CheckIfTableNeedsUpgrade();
		close();
		
	}

	public void ReCreateTables() 
	{
		//Drop tables
		openDataBase();
		// Without IF EXISTS this throws when musicdb is missing. CreateTables then recreates it
		// empty, so CheckIfTableNeedsUpgrade refills it from music.
		myDataBase.execSQL("DROP TABLE musicdb;");
		close();
		
		//Create tables
		CreateTables();
	}
	
	/**
	 * openOrCreateDatabase creates the file when it is absent, so this returns false only when
	 * opening throws.
	 */
	private boolean checkDataBase() 
	{
		SQLiteDatabase checkDB = null;

		try{
			checkDB = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
		}
		catch(SQLiteException e){

			//database does't exist yet.

		}

		if(checkDB != null)
		{
			checkDB.close();
		}

		return checkDB != null;
	}



    /**
     * Copies every music row into musicdb only when music has rows and musicdb is empty. Once
     * musicdb holds data this does nothing. Columns are read by position: path, speed, pitch,
     * tempo, loopset, loopstop, marry. A null or non-numeric value makes the parse throw.
     */
    public void CheckIfTableNeedsUpgrade()
    {
    
    	openDataBase();

		Cursor c1 = myDataBase.rawQuery("SELECT * FROM music;", null);
		Cursor c2 = myDataBase.rawQuery("SELECT * FROM musicdb;", null);

		if((c1.getCount() > 0) && (c2.getCount() == 0))
		{
			for (int i=0;i<c1.getCount();i++)
			{
				c1.moveToPosition(i);

				//Copy old row into the new table
				InsertMusicDb(c1.getString(0),Integer.parseInt(c1.getString(1)), 
						Integer.parseInt(c1.getString(2)),
						Integer.parseInt(c1.getString(3)),
						Double.parseDouble(c1.getString(4)),
						Double.parseDouble(c1.getString(5)),
						c1.getString(6)
						);

			}
		}
		
		c1.close();
		c2.close();
		close();
		
    }
    
	
    
	
	private void copyDataBase() throws IOException
	{

		InputStream myInput = myContext.getAssets().open(DB_NAME);

		OutputStream myOutput = new FileOutputStream(DB_NAME);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Open failures are swallowed, and myDataBase keeps whatever value it held before. A call
	 * nested in another operation takes a reference on the handle that is still open.
	 */
	public void openDataBase() throws SQLException
	{

		//Open the database
		try
		{
			if (myDataBase != null && myDataBase.isOpen())
				myDataBase.acquireReference();
			else
				myDataBase = SQLiteDatabase.openDatabase(DB_NAME, null,
						SQLiteDatabase.OPEN_READWRITE);
		}
		catch (SQLiteException err)
		{
		}

	}

	/**
	 * Releases the reference that openDataBase took on the shared static handle, which closes it
	 * when no outer operation holds it, then closes any database the helper opened itself.
	 */
	@Override
	public synchronized void close() 
	{

		if(myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		//Create table query
		db.execSQL("CREATE TABLE IF NOT EXISTS test(test varchar(10));");


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{

	}


	/**
	 * Upsert keyed by path. Callers pass raw values: path and marry are encoded here with
	 * ReplaceChar before both the lookup and the write, so the lookup matches stored rows.
	 */
	void InsertMusicDb(
			String path,int speed,int pitch,
			int tempo,double loopset,double loopstop,String marry) 
	{
	
		String sql,sql2;
		
		//Prepare inserted data
		path = CMyFunc.ReplaceChar(path);
		marry = CMyFunc.ReplaceChar(marry);
		loopset = CMyFunc.round(loopset);
		loopstop = CMyFunc.round(loopstop);
		
		//Update string
		sql = "UPDATE musicdb SET ";
		sql += "speed=?,";
		sql += "pitch=?,";
		sql += "tempo=?,";
		sql += "loopset=?,";				
		sql += "loopstop=?,";				
		sql += "marry=?";				
		sql += " WHERE path=?;";

	
		//Insert string
		sql2 = "insert into musicdb "+

			" values (?,?,?,?,?,?,?);";

		openDataBase();
	
		//Check if row exist
		Cursor cur = myDataBase.rawQuery( 
				"SELECT * FROM musicdb WHERE path=?;",
				new String[] { path }
		);

		// The update parameters end with path to match the WHERE placeholder. The insert follows
		// table column order.
		if (cur.getCount()>0)
		{
			//Row exist - update it!
			myDataBase.execSQL(sql, new Object[] {
					speed, pitch, tempo, loopset, loopstop, marry, path });
		}
		else
		{
			//Row do not exist - insert it!
			myDataBase.execSQL(sql2, new Object[] {
					path, speed, pitch, tempo, loopset, loopstop, marry });
		}  

		cur.close();
		close();

	}

	
	/**
	 * Returns speed, pitch, tempo, loopset, loopstop and marry, without the path. When there is no
	 * row it returns five "0" values and an empty marry.
	 */
	String[] GetMusicDbValues(String path)
	{
		String []retval = new String[6];

		path = CMyFunc.ReplaceChar(path);
		
		openDataBase();

		String sql;

		sql = "SELECT * ";
		sql += "FROM musicdb WHERE path=?;";

		Cursor cur = myDataBase.rawQuery(sql, new String[] { path });

		if (cur.getCount()>0)
		{
			cur.moveToFirst();

			retval[0] = cur.getString(1);
			retval[1] = cur.getString(2);
			retval[2] = cur.getString(3);
			retval[3] = cur.getString(4);
			retval[4] = cur.getString(5);
			retval[5] = cur.getString(6);
			
		}
		else
		{
			
			retval[0] = "0";
			retval[1] = "0";
			retval[2] = "0";
			retval[3] = "0";
			retval[4] = "0";
			retval[5] = "";
			
		}

		cur.close();
		close();
		
		return retval;


	}
		
	
	/**
	 * Deletes rows whose decoded path no longer exists as a file. The path is encoded again for
	 * the DELETE so it matches the stored form.
	 */
	void CleanDb()
	{
		int i;
		
		openDataBase();
		
		Cursor cur = myDataBase.rawQuery("SELECT * FROM musicdb;",null);

		if (cur.getCount()>0)
		{
			for (i=0;i<cur.getCount();i++)
			{
	            cur.moveToPosition(i);
	            
	            //Get path
	            String curpath = cur.getString(0);
	            
	            //Convert it back
	            curpath = CMyFunc.ReverseReplaceChar(curpath);
	            
	            //Check if still exist
	            File f1 = new File(curpath);
	            
	            //Do not exist
	            if(!f1.exists())
	            {
	            	//Delete from database 
	            	myDataBase.execSQL("DELETE from musicdb "+
	        					  		"WHERE path=?;",
	        					  		new Object[] { CMyFunc.ReplaceChar(curpath) });
	            }
	            

				
			}
		}

		cur.close();
		close();
		
	}
	
	
	
	/**
	 * One line per row, with each of the seven fields followed by ';'. For example,
	 * "/a.mp3;100;0;100;1.5;9.0;x;" plus a newline. A row with an empty marry ends in ";;".
	 */
	String ExportDb()
	{
		int i;
		String retval = "";
		
		openDataBase();
		
		Cursor cur = myDataBase.rawQuery("SELECT * FROM musicdb;",null);

		if (cur.getCount()>0)
		{
			for (i=0;i<cur.getCount();i++)
			{
	            cur.moveToPosition(i);

	            //Get path
	            String curpath = cur.getString(0);
	            curpath = CMyFunc.ReverseReplaceChar(curpath);
	            retval += curpath + ";";

	            //Get speed
	            retval +=cur.getString(1) + ";";

	            //Get pitch
	            retval +=cur.getString(2) + ";";

	            //Get tempo
	            retval +=cur.getString(3) + ";";

	            //Get Loopset
	            retval +=cur.getString(4) + ";";

	            //Get Loopstop
	            retval +=cur.getString(5) + ";";
	            
	            //Get Marry
	            retval +=cur.getString(6) + ";";
	            
	            retval += "\n";
	            
			}
		}

	
		cur.close();
		close();
		
		return retval;
	}
	
	/**
	 * Reads the ExportDb format. split drops trailing empty strings, so a line with an empty marry
	 * gives six fields and takes the second branch. Lines with other field counts are skipped. A
	 * non-numeric field throws and stops the import.
	 */
	void ImportDb(String szbuf)
	{
		int i;
		
		//Split fields
	    String[] rows = szbuf.split("\n");
	    
	    for (i=0;i<rows.length;i++)
	    {
	    	    String[] fields = rows[i].split(";");
	    	    	    	    
	    	    if (fields.length == 7)
	    	    {
	    	    	InsertMusicDb(
					fields[0],					// 0. path
					Integer.parseInt(fields[1]),// 1. speed
					Integer.parseInt(fields[2]),// 2. pitch
					Integer.parseInt(fields[3]),// 3. tempo
					Double.parseDouble(fields[4]),// 4. loopset
					Double.parseDouble(fields[5]),// 5. loopstop
					fields[6]// 6. marry
	    	    	); 
	    	    }
	    	    else if (fields.length == 6)     	    	    		
	    	    {
	    	    	
	    	    	//Row without marry field - store it empty
	    	    	InsertMusicDb(
					fields[0],					// 0. path
					Integer.parseInt(fields[1]),// 1. speed
					Integer.parseInt(fields[2]),// 2. pitch
					Integer.parseInt(fields[3]),// 3. tempo
					Double.parseDouble(fields[4]),// 4. loopset
					Double.parseDouble(fields[5]),// 5. loopstop
					""
	    	    	); 
	    	    	
	    	    }
	    	    
	    }
	    
		
	}
	
	
	
	
}
