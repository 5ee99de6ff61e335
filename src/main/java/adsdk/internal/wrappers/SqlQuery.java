/*
 * Holds the parts of a parameterized SQL query: table, WHERE selection with ? placeholders,
 * arguments, ordering, limit and content values. Constructors either take a selection as given or
 * build one from paired key and argument arrays. buildSelection compares every key with one
 * operator and joins the terms with AND. buildRangeSelection makes an inclusive two-key range.
 * Either builder also fills query with a readable text of table, selection and arguments. All
 * fields are public and mutable, so the getters return whatever was last assigned.
 */
package adsdk.internal.wrappers;

import android.content.ContentValues;

public class SqlQuery {

    public String tableName;
    public StringBuilder selection;
    public String[] selectionArgs;
    public String orderColumn;
    public String[] columns;
    /**
     * Column names paired by position with selectionArgs; the builders do nothing unless both
     * arrays are present and match in length.
     */
    public String[] selectionKeys;
    /**
     * Held as text; it stays null when a constructor got a null limit.
     */
    public String limit;

    // Readable description of the query: table, selection and arguments
    public StringBuilder query;

    public ContentValues values;

    /**
     * Defaults to EQUAL, so constructors without a Comparison parameter build equality selections.
     */
    public Comparison comparison = Comparison.EQUAL;
    /**
     * When null, getOrderBy falls back to ASC.
     */
    public SortOrder sortOrder;

    public enum Comparison{
        /**
         * Each constant holds the operator followed by a ? placeholder, so a built term binds its
         * argument by position.
         */
        EQUAL("=?") , NOT_EQUAL("!=?"),GREATER_THAN(">?"), LOWER_THAN("<?");
        Comparison(String s) {
            this.asString = s;
        }

        /**
         * Builds a new array on every call, in declaration order.
         */
        public static Comparison[] allValues() {
            return new Comparison[]{EQUAL,NOT_EQUAL,GREATER_THAN,LOWER_THAN} ;
        }

        public final String asString;

        public String getSymbol(){return asString;} ;

    }
    public enum SortOrder{
        ASCENDING("ASC"),
        DESCENDING("DESC");
        SortOrder(String s) {
            this.asString = s;
        }
        public final String asString;
        public String getKeyword(){return asString; };

        public static SortOrder[] allValues() {
            return new SortOrder[]{ASCENDING,DESCENDING} ;
        }
    }

    /**
     * Uses the selection as given and builds nothing, so tableName and query stay null.
     */
    public SqlQuery(StringBuilder selection, String[] selectionArgs){
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }


    public SqlQuery(String tableName
            , String[] selectionKeys
            ,String[] selectionArgs
            ,ContentValues values){
        this.tableName =tableName;
        this.values = values;
        this.selectionKeys = selectionKeys;
        this.selectionArgs = selectionArgs;
        // If keys or args are null or differ in length, buildSelection returns early and
        // getSelection then returns null.
        buildSelection();
    }
    public SqlQuery(String tableName
            , String[] selectionKeys
            ,String[] selectionArgs
            ,Comparison comparison
            ,SortOrder sortOrder
            ,String orderColumn
            ,Integer limit ){
        this.tableName =tableName;
        this.selectionKeys = selectionKeys;
        this.selectionArgs = selectionArgs;
        this.comparison = comparison ;
        this.sortOrder = sortOrder;
        this.orderColumn = orderColumn;
        // An Integer of 10 is stored as "10".
        this.limit = limit !=null? limit.toString():null;
        buildSelection();
    }
    public  SqlQuery(String tableName
            ,String[] selectionKeys
            ,String[] selectionArgs){
        this.tableName = tableName;
        this.selectionKeys = selectionKeys;
        this.selectionArgs = selectionArgs;
        // Range building needs exactly two keys and two args; any other shape leaves selection
        // null.
        buildRangeSelection();
    }

    /**
     * The selection is taken as given, so query is never filled for this instance.
     */
    public SqlQuery(String tableName
            , StringBuilder selection
            ,String[] selectionArgs
            ,ContentValues values
            ,SortOrder sortOrder
            ,String orderColumn
            ,Integer limit){
        this.tableName =tableName;
        this.selectionArgs = selectionArgs;
        this.selection = selection;
        this.values = values;
        this.sortOrder = sortOrder;
        this.orderColumn = orderColumn;
        this.limit = limit !=null? limit.toString():null;
    }

    // Joins "key<comparison>" for every key with AND
    public final void buildSelection(){
        if(selectionKeys == null || selectionArgs ==null || selectionKeys.length != selectionArgs.length)
            return;

        // Example: keys {"a","b"} with EQUAL give "a=? AND b=?". The counter i puts AND between
        // terms but not after the last one.
        selection = new StringBuilder("");
        // tableName must not be null here, because the StringBuilder(String) constructor throws on
        // null.
        query = new StringBuilder(tableName);
        int i=0;
        for(String clm : selectionKeys){
            selection.append(clm + comparison.getSymbol());
            i++;
            if(i <selectionKeys.length ) selection.append(" AND ");
        }
        // Needs query and selection already set, which is why it runs only after both are built.
        appendArgs();
    }

    public final void appendArgs() {
        // Example: table "ads", selection "a=? AND b=?", args {"1","2"} give "ads - a=? AND b=? [
        // 1 2 ]".
        query.append(" - " + selection.toString() + " [");
        for (String arg:selectionArgs) {
            query.append(" " + arg);
        }
        query.append(" ]");
    }


    // Selects rows where the first key is >= and the second key is <= the given arguments
    public final void buildRangeSelection(){
        if(selectionKeys == null || selectionArgs ==null || selectionKeys.length != 2
                || selectionArgs.length != 2)
            return;

        query = new StringBuilder(tableName);
        selection = new StringBuilder("");
        // Example: keys {"start","end"} give "start>=? AND end<=?", so both bounds are inclusive.
        selection.append(selectionKeys[0]).append(">=?");
        selection.append( " AND ");
        selection.append(selectionKeys[1]).append("<=?");
        appendArgs();
    }

    public String[] getColumns(){return columns;};

    public ContentValues getValues(){return values;};

    public String[] getSelectionArgs(){return selectionArgs;};

    public String getLimit(){return limit;}

    public String getOrderBy(){
       // Example: orderColumn "ts" with DESCENDING gives "ts DESC " with a trailing space.
       return this.orderColumn + " " + (sortOrder != null ? sortOrder.getKeyword() : "ASC") + " ";
    }

    /**
     * Returns null when no selection was given or built.
     */
    public String getSelection(){return selection != null ? selection.toString() : null;} ;

    public String getTableName(){return tableName;};

    public void setValues(ContentValues values){this.values = values;}



}
