package com.valnerex.www.mjaclock.activity;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.BaseClock;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

public class StartTest extends AppTest {
    @Test
    public void addWakeUpAlarm() {
        startMain(false);
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.btnWackup);
        AddClockActivity editor = follow(panel, AddClockActivity.class);
        click(editor, R.id.btn_save);
        assertTrue(editor.isFinishing());
        List<BaseClock> all = MainActivity.m_dbAcc.mlist;
        assertEquals(1, all.size());
    }
}
