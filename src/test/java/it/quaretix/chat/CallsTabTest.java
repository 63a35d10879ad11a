/*
 * Robolectric tests of the calls tab of MainActivity, run against a logged-in
 * XMPPConnectionService. setUp logs the service in and empties the call table. It then stores five
 * calls, one of each type, each a millisecond later than the one before, and opens MainActivity on
 * tab 2. The tests read rows through the ListView's adapter, click a row, and pass context-menu
 * items carrying an AdapterContextMenuInfo to onContextItemSelected. After each action they check
 * both the list and the database.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.quaretix.chat.activity.DialerActivity;
import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Call;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.utils.Data;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Calls tab of MainActivity: the call log the call screens store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.PlainTabHost.class, Host.PlainTabSpec.class })
public class CallsTabTest {

	private static final String ME = "+393332000021";
	private static final String PEER = "+393332000022";
	private static final String PW = "97531";
	// Base timestamp: the call of type t is stored at DATE + t. Type 4 is therefore the newest,
	// and the list, newest first, shows types 4, 3, 2, 1, 0 in that order.
	private static final long DATE = 1700000000000L;

	private ServiceController<XMPPConnectionService> service;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		// Drops the DbConnector singleton so this test gets a fresh instance on the new
		// application context, not one held from an earlier test.
		DbConnector.dbConnectorIstance = null;
		Host.account(ME, PW);
		Host.addressBook("Peer", PEER);
		Host.credentials(ME, PW);
		service = Host.service();
		Host.await("login", () -> service.get().isUserLoggedIn());
		// one call of each type, as the call screens store them: 0 made, 1 answered, 2 not
		// answered, 3 missed or declined, 4 SMS invite
		String[] callees = { PEER + "@localhost/Android", PEER + "@localhost/PC", PEER + "@localhost/asterisk",
				PEER + "@localhost/Android", PEER };
		// The table is emptied first so the list holds exactly the five calls stored below.
		DbConnector.getDatabaseIstance(Host.app()).deleteChiamate();
		for (int type = 0; type <= 4; type++)
			DbConnector.getDatabaseIstance(Host.app()).setChiamata(new Call(Host.app(), callees[type], type, 0, DATE + type));
		// The TAB extra 2 opens the calls tab. The activity is built only after the calls are
		// stored, so the list reads all five.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class).putExtra("TAB", 2)).setup();
	}

	@After
	public void tearDown() {
		// The activity is taken down before the service it is connected to.
		main.pause().stop().destroy();
		service.destroy();
	}

	@Test
	public void callsAreListedWithTypeIconNameAndDate() {
		ListView list = list();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(5, list.getAdapter().getCount());
		// Expected icon per position: row 0 holds the type 4 call, so ic_call_4 comes first.
		int[] icons = { R.drawable.ic_call_4, R.drawable.ic_call_3, R.drawable.ic_call_2, R.drawable.ic_call_1, R.drawable.ic_call_0 };
		for (int position = 0; position < 5; position++) {
			View row = list.getAdapter().getView(position, null, list);
			assertEquals(icons[position], shadowOf(((ImageView) row.findViewById(R.id.calllist_type)).getDrawable()).getCreatedFromResId());
			// Position p holds the call stored at DATE + 4 - p. For p = 1 that is DATE + 3, the
			// type 3 call.
			assertEquals(Data.getDataOra(new Date(DATE + 4 - position)), text(row, R.id.calllist_res));
		}
		// Row 1 is the type 3 call to PEER@localhost/Android. Its name comes from the address-book
		// entry for PEER, not from the JID.
		assertEquals("Peer", text(list.getAdapter().getView(1, null, list), R.id.calllist_name));
		// Row 2 is the type 2 call to the asterisk resource and row 3 the type 1 call to the PC
		// resource. Each row shows its own marker view.
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.calllist_res_pstn).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.calllist_res_windows).getVisibility());
	}

	@Test
	public void tapRedials() {
		ListView list = list();
		// Clicking row 1 redials its callee exactly as stored, the full JID with its resource.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent call = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("tel:" + PEER + "@localhost/Android", call.getDataString());
	}

	@Test
	public void contextMenuDeletesOneDeletesAllAndAddsToContacts() {
		// Item id 3 on row 1 adds the peer to the contacts. The phone extra is the bare number,
		// with domain and resource stripped.
		main.get().onContextItemSelected(item(3, 1));
		Intent add = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(PEER, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Item id 1 on row 0 deletes only the newest call, of type 4. Four rows remain, and the
		// newest entry in the database is now the type 3 call.
		main.get().onContextItemSelected(item(1, 0));
		assertEquals(4, list().getAdapter().getCount());
		assertEquals(3, DbConnector.getDatabaseIstance(Host.app()).getChiamate().get(0).getType());

		// Item id 2 deletes every call, whichever row it was opened on.
		main.get().onContextItemSelected(item(2, 0));
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(0, DbConnector.getDatabaseIstance(Host.app()).getChiamate().size());
	}

	private ListView list() {
		return (ListView) main.get().findViewById(R.id.callList);
	}

	/** A context-menu item of the calls list, as the list hands it over for a long press on a row. */
	private MenuItemWithInfo item(int id, int position) {
		ListView list = list();
		// The position doubles as the row id. The view is a freshly built adapter row, not the one
		// on screen.
		return new MenuItemWithInfo(id, new AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// Returns the given info from getMenuInfo, which the activity reads to find which row was
	// long-pressed.
	private static class MenuItemWithInfo extends RoboMenuItem {
		private final ContextMenuInfo info;

		MenuItemWithInfo(int id, ContextMenuInfo info) {
			super(id);
			this.info = info;
		}

		@Override
		public ContextMenuInfo getMenuInfo() {
			return info;
		}
	}
}
