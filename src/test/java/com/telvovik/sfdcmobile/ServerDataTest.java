/*
 * Feeds INI-style configuration text to ServerData and checks what it builds: functions with their
 * description, accelerator, color, default flag and steps, plus the switches of [sistema]. Every
 * test builds a fresh ServerData. The cache test shares one SettingsApplication between
 * storeToCache and loadFromCache, so a second instance can read back what the first stored. Colors
 * are compared with the app's resources through the Robolectric application context, so these
 * tests need the Robolectric runner.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvovik.sfdcmobile.SFDC.Function;
import com.telvovik.sfdcmobile.SFDC.Step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/** The configuration rules: ServerData.loadFromConfig, then Function and Step. */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {
    /**
     * getColor resolves the accelerator colors through this context's resources, so expected and
     * actual values come from the same place.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Shared text: [sistema] holds a non-numeric badge_offset and gps=yes, [funzioni] writes P01
     * before E01 but gives E01 position 1, and each function has its own section of numbered steps
     * written as description;field;size;{options}.
     */
    private static final String CONFIG = "; prova\n[sistema]\nbadge_offset=x\nbadge_len=6\ngps=yes\nlogon=true\n\n"
            + "[funzioni]\nP01=Produzione;{accelerator=2,color=blue,position=2}\nE01=Entrata;{accelerator=1,color=green,position=1,default=true}\n\n"
            + "[E01]\n1=Badge;badge;8;{no_list,formal}\n\n"
            + "[P01]\n2=Commessa;commessa;10;{formal,uppercase}\n1=Quantita;quantita;6;{no_list,zero_fill,numeric,greater_zero,loop,blocking}\n";

    @Test
    public void functionsInPositionOrderWithTheirOptionsAndSteps() {
        ServerData data = new ServerData();
        assertTrue(data.loadFromConfig(CONFIG, context));
        // E01 comes first because functions are ordered by their position option, 1 before 2, not
        // by the order they are written in.
        assertEquals("E01", data.funzioni.get(0).getId());
        Function p01 = data.funzioni.get(1);
        assertEquals("Produzione", p01.descrizione);
        assertEquals("2", p01.accelerator);
        // Only E01 carries default=true, so P01's def stays false.
        assertFalse(p01.def);
        assertTrue(data.funzioni.get(0).def);
        // color=blue is expected to give the accelerator_blue resource color.
        assertEquals(context.getResources().getColor(R.color.accelerator_blue), p01.getColor(context));

        // Steps keep the order they are written in, not the order of their numbers: 2=Commessa is
        // met first, then 1=Quantita.
        Iterator<Step> steps = p01.steps.values().iterator();
        Step order = steps.next();
        assertEquals("commessa", order.field);
        assertEquals(10, order.size);
        // The formal option makes commessa need validation, and uppercase is kept as a local
        // validation.
        assertTrue(order.needValidation());
        assertTrue(order.hasLocalValidation(Step.ValidationLocal.Uppercase));
        Step quantity = steps.next();
        // The expected order of the local validations differs from the written one and has no
        // Blocking entry, so this comparison also fixes that order.
        assertEquals(new ArrayList<>(Arrays.asList(Step.ValidationLocal.ZeroFill, Step.ValidationLocal.Numeric,
                Step.ValidationLocal.GreaterZero, Step.ValidationLocal.NoList, Step.ValidationLocal.Loop)), new ArrayList<>(quantity.validationsLocal));
        assertTrue(quantity.hasRemoteValidation(Step.ValidationRemote.Formal));
        // The field named badge in E01's only step makes IsBadge true.
        assertTrue(data.funzioni.get(0).steps.values().iterator().next().IsBadge());

        // badge_offset=x is not a number and is expected to read as 0; gps=yes is expected to read
        // as false, while logon=true turns logon on.
        assertEquals(0, data.getBadgeOffset());
        assertEquals(6, data.getBadgeLen());
        assertFalse(data.useGps());
        assertTrue(data.useLogon());
    }

    @Test
    public void functionOptionsInOlderSectionsOrLooseForm() {
        ServerData data = new ServerData();
        // Older layout: accelerators, colors and positions live in their own [funzioni.accel],
        // [funzioni.color] and [funzioni.position] sections, keyed by function ID.
        assertTrue(data.loadFromConfig("[funzioni]\nA1=Alfa\nB2=Beta\n[funzioni.accel]\nA1=7\nB2=8\n"
                + "[funzioni.color]\nA1=red\n[funzioni.position]\nA1=9\nB2=3\n[A1]\n1=Uno;uno;4\n[B2]\n1=Due;due;4;{no_list}\n", context));
        // B2 comes first because its position 3 is lower than A1's 9.
        Function b2 = data.funzioni.get(0);
        assertEquals("B2", b2.getId());
        assertEquals("8", b2.accelerator);
        // getFormattedId turns the two-character ID B2 into "B2 " with one trailing space.
        assertEquals("B2 ", b2.getFormattedId());
        // B2 has no line in [funzioni.color], so it gets the default accelerator color, while A1's
        // red gives accelerator_red.
        assertEquals(context.getResources().getColor(R.color.accelerator_default), b2.getColor(context));
        assertEquals(context.getResources().getColor(R.color.accelerator_red), data.funzioni.get(1).getColor(context));

        // options without braces, a key without a value, a value holding '='
        assertTrue(data.loadFromConfig("[funzioni]\nA1=Alfa;senza graffe\nB2=Beta;{color,nota=a=b,accelerator=5,position=1}\n"
                + "[A1]\n1=Uno;uno;4\n[B2]\n1=Due;due;4\n", context));
        // The second load replaces the first, so index 1 is now the new B2; its accelerator=5 is
        // read even though a key without a value and a value holding '=' come before it.
        b2 = data.funzioni.get(1);
        assertEquals("5", b2.accelerator);
        // A bare color key and options written without braces both leave the default color.
        assertEquals(context.getResources().getColor(R.color.accelerator_default), b2.getColor(context));
        assertEquals(context.getResources().getColor(R.color.accelerator_default), data.funzioni.get(0).getColor(context));
    }

    @Test
    public void unusableTextIsRefusedAndKeepsTheLoadedOne() {
        // The same settings object is used by storeToCache and the later loadFromCache, which is
        // how the second ServerData sees the stored text.
        SettingsApplication settings = new SettingsApplication(context);
        ServerData data = new ServerData();
        // Nothing has been stored yet, so reading the cache fails and leaves the data unloaded.
        assertFalse(data.loadFromCache(settings, context));
        assertFalse(data.isLoaded());
        assertTrue(data.loadFromConfig(CONFIG, context));
        // Each text below lacks something the loader needs: no [funzioni] section, a function
        // without a step section, and a step size that is not a number. Each must return false and
        // keep the two functions loaded from CONFIG.
        assertFalse(data.loadFromConfig("[sistema]\ngps=true\n", context));
        assertFalse(data.loadFromConfig("[funzioni]\nX01=Senza passi\n", context));
        assertFalse(data.loadFromConfig("[funzioni]\nX01=Errata\n[X01]\n1=Passo;campo;dieci\n", context));
        assertEquals(2, data.funzioni.size());

        // The refused loads did not replace CONFIG, so CONFIG is what gets stored, and the new
        // instance proves it by finding E01 first.
        data.storeToCache(settings);
        ServerData cached = new ServerData();
        assertTrue(cached.loadFromCache(settings, context));
        assertEquals("E01", cached.funzioni.get(0).getId());
    }

    @Test
    public void serverTimeShiftsTransactionDates() {
        ServerData data = new ServerData();
        // Before any server time is set, getFixedDate returns the date unchanged.
        assertEquals(new Date(5000), data.getFixedDate(new Date(5000)));
        // The two times passed, 70000 and 10000, differ by 60000 ms, and the date 5000 is shifted
        // by that to 65000.
        data.setServerTime(new Date(70000), new Date(10000));
        assertEquals(new Date(65000), data.getFixedDate(new Date(5000)));
        // A null server time removes the shift again.
        data.setServerTime(null, new Date(10000));
        assertEquals(new Date(5000), data.getFixedDate(new Date(5000)));
    }
}
