package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The code names some resources by numeric literal (CheatActivity, TopActivity,
 * EmuInputController, the preference fragments); public.xml pins them to those values.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdTest {

    @Test
    public void pinnedNumericIdsResolveToTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("activity_cheat", res.getResourceEntryName(2130903067));
        assertEquals("layout", res.getResourceTypeName(2130903067));
        assertEquals("cheat_item_switch", res.getResourceEntryName(2131624071));
        assertEquals("id", res.getResourceTypeName(2131624071));
        assertEquals("menu_cheat_action_mode", res.getResourceEntryName(2131689473));
        assertEquals("menu", res.getResourceTypeName(2131689473));
        assertEquals("Analog", res.getString(2131165419));
        assertEquals(res.getString(com.clashOfSuper.heroesMarvelCap.R.string.pref_dialog_ok), res.getString(2131165683));
    }
}
