/*
 * Inserts two tb_configs rows through DBTool and reads them back as objects, using the database of
 * the application from app(). The first insert carries literal values and null parameters. The
 * second binds its two ? placeholders in order from a String array. The query then maps each
 * selected row onto a copy of the Config prototype, ordered by key, and the tool is closed when
 * the test ends.
 */
package com.valnerex.www.mjaclock.db;

import com.valnerex.www.mjaclock.AppTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SQL helpers: an insert by SQL and a query read into objects, on the config table. */
public class DBToolTest extends AppTest {
    /** A config row as queryData2Object fills it, by String setters named after the columns. */
    public static class Config {
        /**
         * Package-private, so the test reads the filled values directly instead of through
         * getters.
         */
        String datakey, datavalue;

        public void setDatakey(String s) { datakey = s; }

        public void setDatavalue(String s) { datavalue = s; }
    }

    @Test
    public void insertBySqlAndReadRowsToObjects() throws Exception {
        DBTool db = new DBTool(app());
        // an insert without parameters is run too
        assertTrue(db.insertDataBySql("insert into tb_configs(datakey, datavalue, lasteditutc) values('k1', 'one', 1)", null) > 0);
        assertTrue(db.insertDataBySql("insert into tb_configs(datakey, datavalue, lasteditutc) values(?, ?, 2)", new String[]{"k2", "two"}) > 0);
        // each row its own object
        List<Object> rows = db.queryData2Object("select datakey, datavalue from tb_configs where datakey in ('k1', 'k2') order by datakey", null, new Config());
        assertEquals(2, rows.size());
        // The order by datakey puts k1 first, so index 0 must be the literal insert and index 1
        // the bound one.
        assertEquals("k1=one", ((Config) rows.get(0)).datakey + "=" + ((Config) rows.get(0)).datavalue);
        assertEquals("k2=two", ((Config) rows.get(1)).datakey + "=" + ((Config) rows.get(1)).datavalue);
        db.close();
    }
}
