/*
 * Builds JDBC metadata result sets as a calculated cursor, one kind per instance, chosen by
 * metaKind. For TABLES, COLUMNS, PRIMARY_KEYS and INDEX_INFO it walks a DataSetView over the
 * connection's directory. It keeps entries whose type codes (columns 0 and 3) and table name
 * (column 2) pass the filters, and parses the stream properties held in column 5. The other kinds
 * count columnPos through fixed rows up to rowLimit. advance sets the shared state (tableName,
 * indexColumns, columnPos, columnType, indexProps) and triggers the inherited calc(), and
 * calc(int, Variant) fills each result column from that state.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.sql.DatabaseMetaData;
import java.sql.Types;

//
//  Explodes the information available about the tables in a
//  JDataStore, to create a result set for JDBC metadata.
//

public class MetaCursor extends SqlCalcCursor
{
	/**
	 * Raw table name given to the constructor; only BEST_ROW_ID uses it, passing it to
	 * model.findBestRowId, while the directory kinds use tablePattern built from the same
	 * argument.
	 */
	private String tableFilter;
	private com.borland.datastore.query.DataStoreModel model;
	private com.borland.dx.dataset.DataSetView dataView;
	/**
	 * Row count for the kinds handled by the default branch of advance: 13 for TYPE_INFO (one per
	 * typeNames entry), 1 for BEST_ROW_ID and TABLE_TYPES.
	 */
	private int rowLimit;

	private int skip;
	private int metaKind;
	private Column[] resultColumns;
	private String tableName;
	private Column[] indexColumns;
	/**
	 * Current row index: the column within indexColumns for the directory kinds, or the row number
	 * for the counted kinds; it starts at -1 so the first increment lands on 0.
	 */
	private int columnPos;
	private PatternMatch tablePattern;
	private PatternMatch columnPattern;
	private int columnType;
	private String namePattern;
	private boolean primaryOnly;
	private boolean uniqueOnly;
	private DataStoreConnection connection;
	private StreamProperties indexProps;
	/**
	 * Counts unnamed indexes that passed the filters so far, giving each a distinct placeholder
	 * name in INDEX_INFO rows.
	 */
	private int unnamedIndexCount;

	
	/**
	 * typeNames, createParams, sqlTypes and precisions are parallel 13-entry tables indexed by
	 * columnPos for TYPE_INFO rows, so an entry added to one must be added to all four at the same
	 * position.
	 */
	static final private String[] typeNames =
		new String[]
	{
	"BOOLEAN" ,
	"LONG"    ,
	"INPUTSTREAM",
	"NUMERIC" ,
	"INTEGER" ,
	"SMALLINT",
	"FLOAT"   ,
	"DOUBLE"  ,
	"VARCHAR" ,
	"DATE"    ,
	"TIME"    ,
	"TIMESTAMP",
	"OBJECT"
	};


	/**
	 * The order matters: several checks use metaKind <= INDEX_INFO to select the directory-backed
	 * kinds (0 to 3), so a new directory kind must sit below TYPE_INFO.
	 */
	static final int
		TABLES = 0,
		COLUMNS = 1,
		PRIMARY_KEYS = 2,
		INDEX_INFO = 3,
		TYPE_INFO = 4,
		BEST_ROW_ID = 5,
		TABLE_TYPES = 6,
		UDTS = 7 ;

	/**
	 * Tests columnPos, which is also what calc passes as p; TYPE_INFO rows 0 and 3 report not
	 * searchable, every other row typeSearchable.
	 */
	final private boolean isSearchable( int p ) {
		return columnPos != 0 && columnPos != 3;
	}

	/**
	 * Tests columnPos; true for TYPE_INFO rows 2 and 4 through 8, which then get 0 in
	 * UNSIGNED_ATTRIBUTE and AUTO_INCREMENT instead of null.
	 */
	final private boolean isNumeric( int p ) {
		return columnPos == 2 || (columnPos >= 4 && columnPos <= 8);
	}

	/**
	 * An index with no name gets a placeholder from unnamedIndexCount, which advance has already
	 * incremented, so the first unnamed index shows as "<UNNAMED>[1]" and the second as
	 * "<UNNAMED>[2]".
	 */
	final private void setIndexName( Variant value ) {
		String indexName = indexProps.getIndexName();
		if( indexName == null ) {
			indexName = "<UNNAMED>[" + unnamedIndexCount + "]";
		}
		value.setString( indexName );
	}

	// columnType holds the Variant data type code of the current column
	final private void setColumnLength( Variant value ) {
		int length = 0;
		switch( columnType ) {
		case 2: // byte
			length = 1;
			break;
		case 3: // short
			length = 2;
			break;
		case 4: // int
			length = 4;
			break;
		case 5: // long
			length = 8;
			break;
		case 6: // float
			length = 4;
			break;
		case 7: // double
			length = 8;
			break;
		case 10: // big decimal
		case 16: // string
			length = indexColumns[columnPos].getPrecision();
			break;
		case 11: // boolean
			length = 4;
			break;
		}

		// Types not listed above keep length 0 and are not written, so PRECISION stays null (calc
		// has already set the value to assigned null); for example a string column of precision 40
		// reports 40.
		if( length > 0 ) {
			value.setInt( length );
		}
	}


	void onFirstRow(){};
	void onRowsDone(){};
	void onEmpty(){};
	void onRelease(){};

	final private static String[] createParams;

	static {
		createParams = new String[]
		{
		null,
		null,
		null,
		"precision, scale",
		null,
		null,
		null,
		null,
		"precision, maxInline",
		null,
		null,
		null,
		"java_class"
		};
	}

	static final private short[] sqlTypes =
		new short[]
		{
		Types.BIT,
		Types.BIGINT,
		Types.BINARY,
		Types.NUMERIC,
		Types.INTEGER,
		Types.SMALLINT,
		Types.REAL,
		Types.DOUBLE,
		Types.VARCHAR,
		Types.DATE,
		Types.TIME,
		Types.TIMESTAMP,
		Types.OTHER
		};

	static final private int[] precisions =
		new int[]
		{
		1,
		19,
		Integer.MAX_VALUE,
		72,
		10,
		5,
		7,
		15,
		Integer.MAX_VALUE,
		10,
		10,
		19,
		Integer.MAX_VALUE,
		};


	/**
	 * Tries to make the current directory row (or the next column or index column of the entry
	 * already loaded) the current result row; it never moves the view itself, and returns false
	 * when the row is filtered out or the entry's columns are used up.
	 */
	final private boolean advance( int skip ) {
		switch( skip ) {
		case TABLES:
			// directory entry of a table's data stream
			if( dataView.getShort( 0 ) != 1 ||
				dataView.getShort( 3 ) != -32768 ) {
				return false;
			}
			// The table-name filter is checked only after the entry is known to be a table data
			// stream, so index entries are never matched against it here.
			if( tablePattern != null ) {
				String tn = dataView.getString( 2 );
				if( !tablePattern.match( tn ) ) {
					return false;
				}
			}
			tableName = dataView.getString( 2 );
			break;

		case COLUMNS:
			// A null indexColumns means no table is loaded: the current directory row must first
			// pass the TABLES filter and then have parsable properties before its column list is
			// taken.
			if( indexColumns == null ) {
				if( !advance( TABLES ) ) {
					return false;
				}
				if( !SqlHelp.parseProperties( connection, indexProps,
							dataView.getString( 5), -32768 ) ) {
					return false;
				}
				tableName = dataView.getString( 2 );
				indexColumns = indexProps.getColumns();
				// Primary key columns are flagged as required here, so NULLABLE reports 0 and
				// IS_NULLABLE "NO" for them even when the stored column allows nulls.
				markPrimaryKeyColumns();
				columnPos = -1;
			}

			// Skips columns whose names fail columnPattern; running past the end clears
			// indexColumns so the following call loads the next table from the view.
			for( ; ; ) {
				columnPos++;
				if( columnPos >= indexColumns.length ) {
					indexColumns = null ;
					return false ;
				}
				if( columnPattern == null ||
					columnPattern.match( indexColumns[ columnPos ].getColumnName() ) ) {
					break;
				}
			}
			columnType = indexColumns[ columnPos ].getDataType();
			break;

		case PRIMARY_KEYS:
		case INDEX_INFO:
			if( indexColumns == null ) {
				// tableName is set before the filters so it holds the current entry's name even
				// when that entry is rejected.
				tableName = dataView.getString( 2 );
				if( tablePattern != null && !tablePattern.match( tableName ) ) {
					return false;
				}
				// directory entry of a table's index stream
				if( dataView.getShort( 0 ) != 1 ||
					dataView.getShort( 3 ) != -16377 ) {
					return false;
				}
				if( !SqlHelp.parseProperties( connection, indexProps,
							dataView.getString( 5 ), -16377 ) ) {
					return false;
				}
				// PRIMARY_KEYS sets both uniqueOnly and primaryOnly in the constructor; INDEX_INFO
				// uses only the uniqueOnly flag it was given.
				if( uniqueOnly && !indexProps.isUnique() ) {
					return false;
				}
				if( primaryOnly && !indexProps.isPrimary() ) {
					return false;
				}
				indexColumns = indexProps.getColumns();
				columnPos = -1;

				 // The counter moves only for indexes that passed every filter, so placeholder
				 // numbers follow the order of reported indexes.
				 if( indexProps.getIndexName() == null ) {
					 unnamedIndexCount++;
				 }
			}
			// the last column of the index columns list is skipped
			++columnPos;
			// With the last index column left out, an index listing 3 columns produces rows for
			// columnPos 0 and 1, and then this branch clears indexColumns.
			if( columnPos >= indexColumns.length-1 ){
				indexColumns = null ;
				return false ;
			}
			break;

		case UDTS:
			return false ;

		default:
			// Counted kinds: first resets columnPos to -1, so TYPE_INFO yields rows 0 to 12 and
			// BEST_ROW_ID and TABLE_TYPES yield one row each.
			columnPos++;
			if( columnPos >= rowLimit ) {
				return false;
			}
			break;
		}

		// The nested advance(TABLES) call made for COLUMNS must not compute a row, so calc runs
		// only for the cursor's own kind.
		if( skip == metaKind ) {
			calc();
		}
		return true;
	}


	public void calc( int col, Variant value ) {

		// Column 2 is TABLE_NAME in all four directory kinds, so it is answered here before the
		// per-kind switch.
		if( metaKind <= INDEX_INFO && col == 2 ) {
			value.setString( tableName );
			return;
		}

		// Every column starts as assigned null, so any column a case below does not set stays null
		// in the row.
		value.setAssignedNull(); // unassigned or unknown

		switch( metaKind ) {

		case TABLES:
			switch( col ) {
			default:
				value.setAssignedNull();
				break;
			case 3:
				value.setString( "TABLE" );
				break;
			}
			break;

		case COLUMNS:
			switch( col ) {
			case 3:
				value.setString( indexColumns[ columnPos ].getColumnName() );
				break;

			case 4:
				// Converts the Variant type code in columnType to its JDBC type code through
				// BConnection's table, indexed by that code.
				value.setShort( (short) BConnection.jdbcTypeCodes[ columnType ] );
				break;

			case 5:
				value.setString( getTypeName() );
				break;

			case 6:
				setColumnLength( value );
				break;

			case 8:	// scale
				if( columnType == 10 ) {
					value.setInt( indexColumns[ columnPos ].getScale() );
				}
				break;

			case 9: // radix
				// Variant type codes up to 10 get radix 10; higher codes, such as 16 for strings,
				// leave RADIX null.
				if( columnType <= 10 ) {
					value.setInt( 10 ); // base-10
				}
				break;
	
			case 10: // columnNullable
				// isRequired covers columns flagged by markPrimaryKeyColumns as well as columns
				// declared required.
				if( indexColumns[ columnPos ].isRequired() ) {
					value.setInt( 0 );
				} else {
					value.setInt( 1 );
				}
				break;

			case 11: // remarks
				value.setNull( 1 );
				break;

			case 12: // column def
				indexColumns[ columnPos ].getDefaultValue();
				break;

			case 15: // char len(total text length)
				value.setInt( indexColumns[ columnPos ].getWidth() );
				break;

			case 16: // ordinal position (origin 1)
				value.setInt( indexColumns[ columnPos ].getOrdinal() );
				break;

			case 17:
				if( indexColumns[ columnPos ].isRequired() ) {
					value.setString( "NO" );
				} else {
					value.setString( "YES" );
				}
				break;
			}
			break;

		case INDEX_INFO:
			switch( col ) {
			case 3: // non-unique
				// NON_UNIQUE is the inverse of the index's unique flag: 0 for a unique index, 1
				// otherwise.
				value.setShort( (short) (indexProps.isUnique()? 0 : 1) );
				break;

			case 5: // name of index
				setIndexName( value );
				break;

			case 6: // TYPE
				value.setShort( DatabaseMetaData.tableIndexOther ); // 3
				break;

			case 7:	// ordinal(by 1)
				value.setShort( (short) (1+columnPos) );
				break;

			case 8:
				value.setString( indexColumns[ columnPos ].getColumnName() );
				break;

			case 9:
				value.setString( indexProps.isDescending( columnPos )? "D" : "A" );
				break;
			}

			break;

		case PRIMARY_KEYS:
			switch( col ) {
			case 3:
				value.setString( indexColumns[ columnPos ].getColumnName() );
				break;

			case 4:
				value.setShort( (short) (1+columnPos) );
				break;

			case 5:
				value.setString( indexProps.getIndexName() );
				break;
			}
			break;

		case TYPE_INFO:
			switch( col ) {
			case 0:
				value.setString( typeNames[ columnPos ] );
				break;
			case 1:
				value.setShort( sqlTypes[ columnPos ] );
				break;
			case 2:
				value.setInt( precisions[ columnPos ] );
				break;
			case 3:
			case 4: // literal prefix/suffix
				// TYPE_INFO rows 9 and above get a single quote as both literal prefix and suffix;
				// earlier rows leave them null.
				if( columnPos >= 9 ) {
					value.setString( "'" );
				}
				break;
			case 5: // create-params
				value.setString( createParams[ columnPos ] );
				break;
			case 6: // nullable
				value.setShort( (short) DatabaseMetaData.typeNullable ); // 1
				break;
			case 7: // case sensitive
				value.setShort( columnPos == 9? (short) 1 : (short) 0 );
				break;
			case 8:
				value.setShort( (short)(isSearchable( columnPos )?
									DatabaseMetaData.typeSearchable : 0) );
				break;
			case 9:	//unsigned attrib is ONLY for numeric
				if( isNumeric( columnPos ) ) {
					value.setShort( (short) 0 );
				}
				break;
			case 10: // money
				value.setShort( columnPos == 4? (short) 1 : (short) 0 );
				break;
			case 11: // auto-increment
				if( isNumeric( columnPos ) ) {
					value.setShort( (short) 0 );
				}
				break;
			case 13:
				if( columnPos == 4 ) { // minimum scale
					value.setShort( (short) 0 );
				}
				break;

			case 14:
				if( columnPos == 4 ) { // maximum scale
					value.setShort( (short) 127 );
				}
				break;
			}
			break;

		case BEST_ROW_ID:
			switch( col ) {
			case 0:
				value.setShort( (short) 0 );
				break;

			case 1:
				String s = "INTERNALROW";
				// Asks the model for a best row id column of the filtered table and falls back to
				// "INTERNALROW" when it returns null.
				s = model.findBestRowId( tableFilter, s );
				if( s == null ) {
					s = "INTERNALROW";
				}
				value.setString( s );
				break;

			case 2: // data type
				value.setShort( (short) Types.BIGINT );
				break;

			case 3:
				value.setString( typeNames[ 2 ] );
				break;

			case 4: // precision
				value.setInt( 19 );
				break;

			case 7: // pseudo-col
				value.setShort( (short) DatabaseMetaData.bestRowPseudo );
			}
			break;

		case TABLE_TYPES:
			// TABLE_TYPES has a single column and a single row, so every call yields "TABLE".
			value.setString( "TABLE" );
			break;
		}
	}


	/**
	 * Maps the Variant type code in columnType to the SQL type name used for TYPE_NAME in COLUMNS
	 * rows; any code not listed, including unknown ones, becomes "OBJECT".
	 */
	private final String getTypeName() {
		switch( columnType ) {
			case 2:
				return "TINYINT";

			case 3:
				return "SMALLINT";

			case 4:
				return "INTEGER";

			case 5:
				return "BIGINT";

			case 6:
				return "FLOAT";

			case 7:
				return "DOUBLE PRECISION";

			case 10:
				return "NUMERIC";

			case 11:
				return "BOOLEAN";

			case 12:
				return "BINARY";

			case 13:
				return "DATE";

			case 14:
				return "TIME";

			case 15:
				return "TIMESTAMP";

			case 16:
				return "VARCHAR";
		}
		return "OBJECT";
	}

	public boolean next() {
		if( metaKind <= INDEX_INFO ) {
			for( ; ; ) {
				// TABLES yields one row per directory entry, so only the other directory kinds
				// first try to continue expanding the entry already loaded before the view moves.
				if( metaKind >= COLUMNS && advance( metaKind ) ) {
					return true;
				}
				// Entries that fail the filters are passed over by looping; the end of the
				// directory view ends the result set.
				if( !dataView.next() ) {
					break ;
				}
				/*
				The IndexColumns, when used to expand indexes,
				(cases COLUMNS, INDEX_INFO, PRIMARY_KEYS)
				require to advance the view.
				*/
				if( advance( metaKind ) ) {
					return true;
				}
			}

			return false ;
		}
		return advance( metaKind );
	}

	/**
	 * Must be called before next: it sets up the starting position that next then continues from.
	 */
	public boolean first() {

		if( metaKind == UDTS ) {
			return false ;
		}

		if( metaKind <= INDEX_INFO ) {
			// An empty directory means no rows for any directory kind; otherwise the current row
			// is tried first and next() searches on from there if it is filtered out.
			if( dataView.getRowCount() == 0 ) {
				return false ;
			}
			if( advance( metaKind ) ) {
				return true ;
			} else {
				return next() ;
			}
		}
		// Counted kinds restart from -1 so the next advance moves to row 0.
		columnPos = -1;
		return advance( metaKind );
	}

	/**
	 * The directory view exists only for the four directory kinds, hence the null check.
	 */
	public void close() {
		if( dataView != null ) {
			dataView.close();
		}
	}

	/**
	 * Scans the directory rows right after the current table's data entry, stopping at the first
	 * row that is not an index stream of the same table. The first primary index found there has
	 * its columns marked required. The view is then returned to the saved row, because advance
	 * continues from it.
	 */
	private final void markPrimaryKeyColumns() {

		int savedRow = dataView.getRow();
		for( ; ; ) {
			if( !dataView.next() ||
				dataView.getShort( 0 ) != 1 ||
				!dataView.getString( 2 ).equals( tableName ) ||
				dataView.getShort( 3 ) != -16377 ) {

				break ;
			}

			if( !SqlHelp.parseProperties( connection, indexProps,
					dataView.getString( 5 ), -16377 ) ||
				!indexProps.isPrimary() ) {
				continue ;
			}

			Column[] pkColumns = indexProps.getColumns();
			for( int i=0; i < pkColumns.length; i++ ) {
				//skip the ordinal column
				if( pkColumns[i].getColumnName().equals( "_OrDiNaL#_" ) ){
					continue ;
				}
				for( int j=0; j < indexColumns.length; j++ ) {
					if( indexColumns[ j ].getColumnName().equals( pkColumns[i].getColumnName() ) ) {
						indexColumns[j].setRequired( true );
						break ;
					}
				}
			}
			// Only the first primary index found is applied; the scan stops once its columns have
			// been marked.
			break ;
		}
		dataView.goToClosestRow( savedRow );
	}

	/**
	 * tableName and namePattern may be null, meaning no filter; a namePattern of "%" is treated
	 * the same as null. For PRIMARY_KEYS the uniqueOnly argument is overridden with true.
	 */
	MetaCursor(
			DataStoreModel m,
			int	metaKind,
			String	tableName,
			String	namePattern,
			boolean	uniqueOnly  ) {
		connection = m.con;
		this.metaKind = metaKind;
		this.namePattern = namePattern;
		this.uniqueOnly = uniqueOnly;
		model = m;
		this.tableFilter = tableName;

		// The result columns must exist before init is called at the end, which receives them.
		getColumns();

		int columnCount = 0;

		switch( metaKind ) {
		case TABLES:
			columnCount = 5;
			break;

		case COLUMNS:
			indexProps = SqlHelp.createStreamProperties();
			columnCount = 18;

			// The pattern "%" matches every name, so no matcher is built for it and all columns
			// are kept.
			if( namePattern != null &&
				!namePattern.equals( "%" ) ) {

				columnPattern =
					QueryEngine.createPatternMatch(
						0,
						namePattern,
						(char)0 ) ;
			}
			break;

		case PRIMARY_KEYS:
			columnCount = 6;
			primaryOnly = true;
			this.uniqueOnly = true;
			indexProps = SqlHelp.createStreamProperties(); 
			rowLimit = 0;
			break;

		case INDEX_INFO:
			columnCount = 13;
			indexProps = SqlHelp.createStreamProperties(); 
			break;

		case TYPE_INFO:
			columnCount = 15 ;
			rowLimit = typeNames.length;
			break;

		case BEST_ROW_ID:
			columnCount = 8 ;
			rowLimit = 1;
			break;

		case TABLE_TYPES:
			columnCount = 1 ;
			rowLimit = 1;
			break;

		case UDTS:
			columnCount = 6 ;
			break;
		}


		int[] mappings = new int[ columnCount ];
		for( int i=0; i < mappings.length; i++ ) {
			mappings[i] = -1;
		}

		// Only the directory kinds open the view and build a table-name matcher; the counted kinds
		// leave dataView null.
		if( metaKind <= INDEX_INFO ) {

			if( tableName != null ) {
			// gets applied to the subviews matcher:
				tablePattern = QueryEngine.createPatternMatch(
						0,
						tableName,
						(char)0 ) ;
			}

			dataView = new DataSetView();
			dataView.setStorageDataSet( connection.openDirectory() );
			dataView.open();
		}
		// The mappings array is all -1 and the column count matches the array built by getColumns
		// for this kind.
		init( connection, null, mappings, columnCount, resultColumns, false ) ;
	}


	private final void defineColumn(
			int pos,
			String name,
			int dataType ) {
		resultColumns[ pos ] = new Column( name, null, dataType );
	}


	/**
	 * Builds the column list for metaKind once and caches it; later calls return the same array,
	 * and an unknown kind leaves it null.
	 */
	public Column[] getColumns() {
		if( resultColumns == null ) {
			switch( metaKind ) {
			case TABLE_TYPES:
				resultColumns = new Column[ 1 ];
				//FLD 0
				defineColumn( 0, "TABLE_TYPE", Variant.STRING );
				break;

			case TYPE_INFO:
				resultColumns = new Column[ 15 ];
				defineColumn( 0, "TYPE_NAME", Variant.STRING );
				defineColumn( 1, "DATA_TYPE", Variant.SHORT );
				defineColumn( 2, "PRECISION", Variant.INT );
				defineColumn( 3, "LITERAL_PREFIX", Variant.STRING );
				defineColumn( 4, "LITERAL_SUFFIX", Variant.STRING );
				defineColumn( 5, "CREATE_PARAMS", Variant.STRING );
				defineColumn( 6, "NULLABLE", Variant.SHORT );
				defineColumn( 7, "CASE_SENSITIVE", Variant.SHORT );
				defineColumn( 8, "SEARCHABLE", Variant.SHORT );
				defineColumn( 9, "UNSIGNED_ATTRIBUTE", Variant.SHORT );
				defineColumn( 10, "MONEY", Variant.SHORT );
				defineColumn( 11, "AUTO_INCREMENT", Variant.SHORT );
				defineColumn( 12, "LOCAL_TYPE_NAME", Variant.STRING );
				defineColumn( 13, "MINIMUM_SCALE", Variant.SHORT );
				defineColumn( 14, "MAXIMUM_SCALE", Variant.SHORT );
				break;

			case TABLES:
				resultColumns = new Column[ 5 ];
				// FLD 0 1 2 3 4
				defineColumn( 0, "CATALOG", Variant.STRING );
				defineColumn( 1, "SCHEMA", Variant.STRING );
				defineColumn( 2, "TABLE_NAME", Variant.STRING );
				defineColumn( 3, "TABLE_TYPE", Variant.STRING );
				defineColumn( 4, "REMARKS", Variant.STRING );
				break;


			case COLUMNS:
				resultColumns = new Column[ 18 ];
				defineColumn( 0, "CATALOG", Variant.STRING );
				defineColumn( 1, "SCHEMA", Variant.STRING );
				defineColumn( 2, "TABLE_NAME", Variant.STRING );
				defineColumn( 3, "COLUMN_NAME", Variant.STRING );
				defineColumn( 4, "DATA_TYPE", Variant.SHORT );
				defineColumn( 5, "TYPE_NAME", Variant.STRING );
				defineColumn( 6, "PRECISION", Variant.INT );
				defineColumn( 7, "LENGTH", Variant.INT );
				defineColumn( 8, "SCALE", Variant.INT );
				defineColumn( 9, "RADIX", Variant.INT );
				defineColumn( 10, "NULLABLE", Variant.INT );
				defineColumn( 11, "REMARKS", Variant.STRING );
				defineColumn( 12, "COLUMN_DEF", Variant.STRING );
				defineColumn( 13, "UNUSED_1", Variant.INT );
				defineColumn( 14, "UNUSED_2", Variant.INT );
				defineColumn( 15, "CHAR_OCTET_LENGTH", Variant.INT );
				defineColumn( 16, "ORDINAL_POSITION", Variant.INT );
				defineColumn( 17, "IS_NULLABLE", Variant.STRING );
				break;

			case PRIMARY_KEYS:
				resultColumns = new Column[ 6 ];
				defineColumn( 0, "CATALOG", Variant.STRING );
				defineColumn( 1, "SCHEMA", Variant.STRING );
				defineColumn( 2, "TABLE_NAME", Variant.STRING );
				defineColumn( 3, "COLUMN_NAME", Variant.STRING );
				defineColumn( 4, "KEY_SEQ", Variant.SHORT );
				defineColumn( 5, "PK_NAME", Variant.STRING );
				break;

			case INDEX_INFO:
				resultColumns = new Column[ 13 ];
				defineColumn( 0, "CATALOG", Variant.STRING );
				defineColumn( 1, "SCHEMA", Variant.STRING );
				defineColumn( 2, "TABLE_NAME", Variant.STRING );
				defineColumn( 3, "NON_UNIQUE", Variant.SHORT );
				defineColumn( 4, "INDEX_QUALIFIER", Variant.STRING );
				defineColumn( 5, "INDEX_NAME", Variant.STRING );
				defineColumn( 6, "TYPE", Variant.SHORT );
				defineColumn( 7, "SEQ_IN_INDEX", Variant.SHORT );
				defineColumn( 8, "COLUMN_NAME", Variant.STRING );
				defineColumn( 9, "ASC_OR_DESC", Variant.STRING );
				defineColumn( 10, "CARDINALITY", Variant.INT );
				defineColumn( 11, "PAGES", Variant.INT );
				defineColumn( 12, "FILTER_CONDITION", Variant.INT );
				break;

			case BEST_ROW_ID:
				resultColumns = new Column[ 8 ];
				defineColumn( 0, "SCOPE", Variant.SHORT );
				defineColumn( 1, "COLUMN_NAME", Variant.STRING );
				defineColumn( 2, "DATA_TYPE", Variant.SHORT );
				defineColumn( 3, "TYPE_NAME", Variant.STRING );
				defineColumn( 4, "PRECISION", Variant.INT );
				defineColumn( 5, "LENGTH", Variant.INT );
				defineColumn( 6, "SCALE", Variant.SHORT );
				defineColumn( 7, "PSEUDO_COLUMN", Variant.SHORT );
				break;

			case UDTS:
				resultColumns = new Column[ 6 ];
				defineColumn( 0, "TYPE_CAT", Variant.STRING );
				defineColumn( 1, "TYPE_SCHEM", Variant.STRING );
				defineColumn( 2, "TYPE_NAME", Variant.STRING );
				defineColumn( 3, "CLASS_NAME", Variant.STRING );
				defineColumn( 4, "DATA_TYPE", Variant.STRING );
				defineColumn( 5, "REMARKS", Variant.STRING );
				break;
			}
		}
		return resultColumns;
	}

}
