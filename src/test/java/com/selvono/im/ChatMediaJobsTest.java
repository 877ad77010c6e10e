package com.selvono.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.data.db.CollectionDao;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ChooseChatUserActivity;
import com.selvono.im.activity.FileChooserActivity;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.activity.ImageGridActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.util.MediaRecordUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.stub.StubServer;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J16 voice, J17 picture and J18 file messages and J19 message actions, between two seeded users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaJobsTest extends JobTestBase {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
	}

	/** Closes this user's app and logs in as user on a fresh one, as another phone would. */
	private void switchTo(String user) throws Exception {
		AppManager.getAppManager().finishAllActivity(true);
		host.pump(300);
		host.end();
		host = Host.freshApp();
		host.startAndLogin(user);
	}

	/** Waits until n messages with peer have reached this app's store, then opens their chat. */
	private ChatActivity received(String peer, int n) {
		assertTrue(host.waitFor(() -> MessageManager.getInstance(host.app).getMessageListById(peer, 0, Long.MAX_VALUE, 10).size() == n, 30000));
		return chat(peer);
	}

	/** Opens the chat with peer as the conversation list does. */
	private ChatActivity chat(String peer) {
		return host.launch(ChatActivity.class, new Intent(host.app, ChatActivity.class).putExtra("id", peer).putExtra("type", 0));
	}

	/** Waits until the chat shows n messages, all sent (or downloaded); returns them. */
	private List<IMMessage> settled(ChatActivity chat, int n) {
		List<IMMessage> pool = ReflectionHelpers.getField(chat, "message_pool");
		assertTrue(host.waitFor(() -> pool.size() == n && pool.stream().allMatch(m -> m.sendStatus == 1), 30000));
		return pool;
	}

	/** The bubble of msg as the chat's list shows it. */
	private View bubble(ChatActivity chat, IMMessage msg) {
		ListView lv = (ListView) chat.findViewById(R.id.single_chat_listview);
		View[] row = new View[1];
		assertTrue(host.waitFor(() -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				if (lv.getItemAtPosition(lv.getFirstVisiblePosition() + i) == msg) {
					row[0] = lv.getChildAt(i).findViewById(msg.sendFlag ? R.id.chatR : R.id.chatL);
					return true;
				}
			}
			return false;
		}, 5000));
		return row[0].findViewById(R.id.message_chat_content);
	}

	/** Long-presses msg's bubble; returns the action menu it shows. */
	private View menu(ChatActivity chat, IMMessage msg) {
		bubble(chat, msg).performLongClick();
		PopupWindow menu = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "adapter"), "popupWindow");
		assertTrue(menu.isShowing());
		return menu.getContentView();
	}

	private File fileOf(IMMessage msg) {
		return new File(IMFileManager.getInstance(host.app).getFileBeanById(msg.fileId).path);
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	private static byte[] noise(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	/** Opens the chat's "more" panel and taps one of its entries. */
	private void more(ChatActivity chat, int entry) {
		chat.findViewById(R.id.base_chat_ic_more).performClick();
		host.pump(400);
		chat.findViewById(entry).performClick();
	}

	private <T extends Activity> T shown(Class<T> c) {
		assertTrue(host.waitFor(() -> c.isInstance(host.current()), 5000));
		return c.cast(host.current());
	}

	/** Taps the shown row at position. */
	private void tapItem(AdapterView<?> list, int position) {
		assertTrue(host.waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null, 5000));
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** The microphone: what it hears goes into the file the app's recorder writes. */
	private static void hear(byte[] sound) throws Exception {
		MediaRecorder r = ReflectionHelpers.getField(MediaRecordUtil.getIntance(), "mRecorder");
		Files.write(new File(shadowOf(r).getOutputPath()).toPath(), sound, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Holds the talk button for ms while the microphone hears sound, the finger staying at the screen's bottom. */
	private void talk(ChatActivity chat, byte[] sound, long ms) throws Exception {
		View btn = chat.findViewById(R.id.base_chat_input_amr);
		float y = chat.getResources().getDisplayMetrics().heightPixels - 10;
		long t = SystemClock.uptimeMillis();
		btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		hear(sound);
		host.pump(ms);
		btn.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, y, 0));
	}

	/** Switches the chat to voice input: the microphone check records a moment. */
	private void voiceMode(ChatActivity chat) throws Exception {
		chat.findViewById(R.id.base_chat_ic_mic).performClick();
		hear("#!AMR\n".getBytes());
	}

	// J16: A holds the talk button for over a second; the clip goes up to the file server and out
	// as IM_audio with its length. B's app fetches it, downloads the clip by its sha and plays it.
	@Test
	public void voiceMessageRecordedSentAndPlayed() throws Exception {
		host.startAndLogin("zhangsan");
		ChatActivity chat = chat("lisi");
		voiceMode(chat);
		byte[] sound = noise(3000);
		talk(chat, sound, 1300);
		IMMessage sent = settled(chat, 1).get(0);
		assertEquals("IM_audio", sent.content.optString("type"));
		assertEquals("1", sent.content.optString("time"));
		assertArrayEquals(sound, bytes(fileOf(sent)));

		switchTo("lisi");
		ChatActivity other = received("zhangsan", 1);
		IMMessage got = settled(other, 1).get(0);
		File clip = fileOf(got);
		assertArrayEquals(sound, bytes(clip));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		bubble(other, got).performClick();
		assertTrue(host.waitFor(() -> {
			MediaPlayer p = ReflectionHelpers.getField(ReflectionHelpers.getField(other, "adapter"), "mediaPlayer");
			return p != null && DataSource.toDataSource(clip.getPath()).equals(shadowOf(p).getDataSource())
					&& (p.isPlaying() || shadowOf(p).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		}, 10000));
	}

	// J16: a clip whose length is not a whole number plays; played again, the first player is let go.
	@Test
	public void voiceClipPlayedTwice() throws Exception {
		host.startAndLogin("zhangsan");
		ChatActivity chat = chat("guest");
		voiceMode(chat);
		talk(chat, noise(3000), 1300);
		IMMessage sent = settled(chat, 1).get(0);
		sent.content.put("time", "1.5");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		bubble(chat, sent).performClick();
		MediaPlayer[] first = new MediaPlayer[1];
		assertTrue(host.waitFor(() -> (first[0] = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "adapter"), "mediaPlayer")) != null
				&& shadowOf(first[0]).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED, 10000));
		bubble(chat, sent).performClick();
		assertTrue(host.waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "adapter"), "mediaPlayer") != first[0], 10000));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first[0]).getState());
	}

	// J16: a clip shorter than a second is refused: "too short", its file deleted, nothing sent.
	@Test
	public void voiceUnderOneSecondIsRefused() throws Exception {
		host.startAndLogin("zhangsan");
		ChatActivity chat = chat("guest");
		voiceMode(chat);
		chat.findViewById(R.id.base_chat_ic_mic).performClick(); // back to text without talking: the microphone is let go
		assertNull(ReflectionHelpers.getField(MediaRecordUtil.getIntance(), "mRecorder"));
		chat.findViewById(R.id.base_chat_ic_mic).performClick();
		talk(chat, noise(500), 300);
		File clip = new File(chat.fileSavePath);
		assertFalse(clip.exists());
		assertEquals(chat.getString(R.string.voice_recor_error), ((TextView) chat.findViewById(R.id.voice_text)).getText().toString());
		host.pump(1000);
		List<IMMessage> pool = ReflectionHelpers.getField(chat, "message_pool");
		assertTrue(pool.isEmpty());
		assertEquals(View.GONE, chat.findViewById(R.id.voice_layout).getVisibility());
	}

	// J17: A sends a picture from the album (folder list, then the folder's grid) and one from the
	// camera; B's app downloads both, and tapping the second opens the viewer on it.
	@Test
	public void pictureMessagesFromAlbumAndCamera() throws Exception {
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.png");
		album.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(album)) {
			Bitmap.createBitmap(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}, 2, 2, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		host.startAndLogin("zhangsan");
		ChatActivity chat = chat("wangwu");
		more(chat, R.id.more_window_pic);
		tapItem((AdapterView<?>) shown(ImageChooserActivity.class).findViewById(R.id.buckt_list), 0);
		ImageGridActivity grid = shown(ImageGridActivity.class);
		tapItem((AdapterView<?>) grid.findViewById(R.id.gridview), 0);
		grid.findViewById(R.id.btn_send).performClick();
		settled(chat, 1);
		more(chat, R.id.more_window_camera);
		host.takePhoto(capture(), Color.CYAN);
		List<IMMessage> sent = settled(chat, 2);
		assertArrayEquals(bytes(album), bytes(fileOf(sent.get(0))));
		assertTrue(fileOf(sent.get(1)).getName().endsWith(".png"));
		byte[] photo = bytes(fileOf(sent.get(1)));

		switchTo("wangwu");
		ChatActivity other = received("zhangsan", 2);
		List<IMMessage> got = settled(other, 2);
		assertEquals("IM_img", got.get(1).content.optString("type"));
		bubble(other, got.get(1)).performClick();
		ImageViewPagerActivity viewer = shown(ImageViewPagerActivity.class);
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.pageNumber)).getText().toString());
		ArrayList<String> paths = viewer.getIntent().getStringArrayListExtra("path");
		assertArrayEquals(bytes(album), bytes(new File(paths.get(0))));
		assertArrayEquals(photo, bytes(new File(paths.get(1))));
	}

	// J18: A picks a file in the file chooser and sends it (uploaded in chunks). B taps to receive
	// it by its sha, pauses before any byte comes and again mid-file, resumes, and opens the finished file.
	@Test
	public void fileMessageReceivedWithPauseAndResume() throws Exception {
		File doc = new File(Environment.getExternalStorageDirectory(), "Download/report.txt");
		doc.getParentFile().mkdirs();
		byte[] content = noise(250000);
		Files.write(doc.toPath(), content);
		host.startAndLogin("zhangsan");
		ChatActivity chat = chat("zhaoliu");
		more(chat, R.id.more_window_file);
		FileChooserActivity chooser = shown(FileChooserActivity.class);
		AdapterView<?> files = (AdapterView<?>) chooser.findViewById(R.id.list_file);
		tapItem(files, position(files, Environment.getExternalStorageDirectory().getName())); // the SD card
		files = (AdapterView<?>) chooser.findViewById(R.id.list_file);
		tapItem(files, position(files, "Download"));
		files = (AdapterView<?>) chooser.findViewById(R.id.list_file);
		tapItem(files, position(files, "report.txt"));
		chooser.findViewById(R.id.btn_send).performClick();
		IMMessage sent = settled(chat, 1).get(0);
		assertEquals("IM_file", sent.content.optString("type"));
		assertEquals(content.length, sent.content.getJSONObject("fileInfo").getLong("size"));

		switchTo("zhaoliu");
		ChatActivity other = received("zhangsan", 1);
		List<IMMessage> pool = ReflectionHelpers.getField(other, "message_pool");
		assertTrue(host.waitFor(() -> pool.size() == 1, 30000));
		IMMessage got = pool.get(0);
		assertTrue(shows(other, got, R.string.txt_receive));
		synchronized (StubServer.class) { // the file server holds the download back
			tapFile(other, got);
			assertTrue(shows(other, got, R.string.txt_pause));
			tapFile(other, got);
		}
		assertEquals(-2, got.sendStatus);
		assertFalse(IMFileManager.getInstance(other).isTransfering(got.fileId));
		assertTrue(shows(other, got, R.string.txt_receive)); // nothing came yet: it offers to receive again
		Semaphore held = new Semaphore(0), go = new Semaphore(0);
		holdFirstBytes(IMFileManager.getInstance(other), got.fileId, held, go);
		tapFile(other, got);
		assertTrue(held.tryAcquire(20, TimeUnit.SECONDS)); // part of the file is written
		tapFile(other, got); // the second pause, now mid-file
		go.release();
		assertTrue(shows(other, got, R.string.txt_continue));
		tapFile(other, got); // it starts again from byte 0 and must not append to the part
		assertTrue(host.waitFor(() -> got.sendStatus == 1, 20000));
		assertTrue(shows(other, got, R.string.txt_open));
		assertArrayEquals(content, bytes(fileOf(got)));
		tapFile(other, got);
		host.pump(200);
		Intent open = host.implicit.get(host.implicit.size() - 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(fileOf(got).getPath(), open.getData().getPath());
		IMFileManager fm = IMFileManager.getInstance(other); // a name without extension keeps its folder when renamed
		int id = fm.addDownloadItem("{name:'minutes',type:'',size:4,sha:'0a1b'}", null);
		assertTrue(fm.getFileBeanById(id).tmpName.startsWith(FilePathUtils.getIntance(other).getRecvFilePath() + "/minutes("));
	}

	/** Holds the download of file id at its first save past byte 0 (held released) until go is released. */
	private static void holdFirstBytes(IMFileManager files, int id, Semaphore held, Semaphore go) {
		ReflectionHelpers.setField(files, "mapSave", new HashMap<String, IMFileManager.FileBean>() {
			boolean holding = true;
			long last = -1;

			@Override
			public IMFileManager.FileBean put(String key, IMFileManager.FileBean bean) {
				if (key.equals("" + id)) {
					if (holding && last == 0 && bean.pos > 0) {
						holding = false;
						held.release();
						go.acquireUninterruptibly();
					}
					last = bean.pos;
				}
				return super.put(key, bean);
			}
		});
	}

	private void tapFile(ChatActivity chat, IMMessage msg) {
		bubble(chat, msg).findViewById(R.id.message_chat_file).performClick();
	}

	/** Whether the file bubble of msg comes to show the status text res. */
	private boolean shows(ChatActivity chat, IMMessage msg, int res) {
		return host.waitFor(() -> chat.getString(res).contentEquals(
				((TextView) bubble(chat, msg).findViewById(R.id.message_chat_file_status)).getText()), 5000);
	}

	private static int position(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (ReflectionHelpers.getField(list.getItemAtPosition(i), "path").toString().endsWith("/" + name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Types text and taps send. */
	private void say(ChatActivity chat, String text) {
		((TextView) chat.findViewById(R.id.base_chat_et_msg)).setText(text);
		chat.findViewById(R.id.base_chat_btn_send).performClick();
	}

	// J19: copy puts the text on the clipboard; forward goes through the chat-target picker to "my
	// PC"; favorite keeps a picture in the favorites; delete removes a message here only.
	@Test
	public void copyForwardFavoriteDelete() throws Exception {
		host.startAndLogin("zhangsan");
		ChatActivity chat = chat("guest");
		say(chat, "周五开会");
		more(chat, R.id.more_window_camera);
		host.takePhoto(capture(), Color.GRAY);
		List<IMMessage> pool = settled(chat, 2);
		IMMessage text = pool.get(0), picture = pool.get(1);

		menu(chat, text).findViewById(R.id.llayout_copy).performClick();
		ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("周五开会", clip.getPrimaryClip().getItemAt(0).getText().toString());
		EditText input = chat.findViewById(R.id.base_chat_et_msg);
		input.setText("明天");
		input.requestFocus();
		Selection.setSelection(input.getText(), 2, 0); // selected from its end back to its start
		input.onTextContextMenuItem(android.R.id.paste);
		assertEquals("周五开会", input.getText().toString());
		input.setText("");

		menu(chat, text).findViewById(R.id.llayout_relay).performClick();
		shown(ChooseChatUserActivity.class).findViewById(R.id.llayout_pc).performClick();
		host.pump(300);
		assertEquals("已发送", ShadowToast.getTextOfLatestToast());
		MessageManager mm = MessageManager.getInstance(host.app);
		assertTrue(host.waitFor(() -> {
			List<IMMessage> mine = mm.getMessageListById("zhangsan", 0, Long.MAX_VALUE, 10);
			return mine.size() == 1 && "周五开会".equals(mine.get(0).content.optString("content")) && mine.get(0).sendStatus == 1;
		}, 10000));

		View menu = menu(chat, picture);
		assertEquals(View.GONE, menu.findViewById(R.id.llayout_copy).getVisibility());
		menu.findViewById(R.id.llayout_collection).performClick();
		assertEquals("已添加到收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(picture.fileId, new CollectionDao(host.app).loadData().get(0).fileId);

		menu(chat, text).findViewById(R.id.llayout_redelete).performClick();
		host.pump(300);
		assertEquals(List.of(picture), pool);
		host.pump(1500);
		List<IMMessage> stored = mm.getMessageListById("guest", 0, Long.MAX_VALUE, 10);
		assertEquals(1, stored.size());
		assertEquals("IM_img", stored.get(0).content.optString("type"));
		picture.fileId = 9999; // a picture whose file record is gone is shared without it
		menu(chat, picture).findViewById(R.id.llayout_share).performClick();
		menu(chat, picture).findViewById(R.id.llayout_collection).performClick(); // nor can it be collected
		assertEquals(1, new CollectionDao(host.app).loadData().size());
	}

	// J19: a text that fails to go out (the IM host out of reach) shows the failed mark; tapping it
	// once the host is back sends it again.
	@Test
	public void failedMessageIsResent() throws Exception {
		host.startAndLogin("zhangsan");
		ChatActivity chat = chat("guest");
		MsgSyncCenter center = MsgSyncCenter.getInstance(host.app);
		String reachable = ReflectionHelpers.getField(center, "httpHost");
		ReflectionHelpers.setField(center, "httpHost", "http://127.0.0.1:9/mchl/jsse"); // nothing listens there
		say(chat, "收到请回复");
		List<IMMessage> pool = ReflectionHelpers.getField(chat, "message_pool");
		assertTrue(host.waitFor(() -> pool.size() == 1 && pool.get(0).sendStatus == -1, 10000));
		View err = ((View) bubble(chat, pool.get(0)).getParent()).findViewById(R.id.message_chat_status_err);
		assertTrue(host.waitFor(err::isShown, 3000));
		ReflectionHelpers.setField(center, "httpHost", reachable);
		((View) err.getParent()).performClick();
		settled(chat, 1);
		assertTrue(host.waitFor(() -> !err.isShown(), 3000));
		host.pump(1500);
		assertEquals(1, MessageManager.getInstance(host.app).getMessageListById("guest", 0, Long.MAX_VALUE, 10).get(0).sendStatus);
	}

	// J19: recall is not offered once a message is two minutes old; a newer one is recalled: it
	// turns into a notice here (also after reopening) and in B's copy, while the older one stays.
	@Test
	public void recallTakesBackTheOtherSidesCopy() throws Exception {
		host.startAndLogin("lisi");
		ChatActivity chat = chat("wangwu");
		say(chat, "旧消息");
		IMMessage old = settled(chat, 1).get(0);
		long span = ReflectionHelpers.getStaticField(IMMsgCenter.class, "timeSpan");
		ReflectionHelpers.setStaticField(IMMsgCenter.class, "timeSpan", span + 121000); // two minutes on
		View menu = menu(chat, old);
		assertEquals(View.GONE, menu.findViewById(R.id.llayout_recall).getVisibility());
		menu.findViewById(R.id.llayout_copy).performClick(); // an action closes the menu
		ReflectionHelpers.setStaticField(IMMsgCenter.class, "timeSpan", span);

		host.pump(400); // past the send button's 300 ms double-tap guard, as a user's next message is
		say(chat, "说错了");
		IMMessage wrong = settled(chat, 2).get(1);
		menu(chat, wrong).findViewById(R.id.llayout_recall).performClick();
		assertTrue(host.waitFor(() -> "你撤回了一条消息".equals(wrong.content.optString("content")), 10000));
		chat.finish();
		host.pump(1500);
		List<IMMessage> again = ReflectionHelpers.getField(chat("wangwu"), "message_pool");
		assertTrue(host.waitFor(() -> again.size() == 2, 5000));
		assertEquals("sys", again.get(1).content.optString("type"));
		assertEquals("你撤回了一条消息", again.get(1).content.optString("content"));

		switchTo("wangwu");
		List<IMMessage> got = settled(received("lisi", 2), 2);
		assertEquals("旧消息", got.get(0).content.optString("content"));
		assertEquals("sys", got.get(1).content.optString("type"));
		assertEquals("李四撤回了一条消息", got.get(1).content.optString("content"));
	}

	/** The camera request the app sent last. */
	private Intent capture() {
		host.pump(100);
		Intent last = null;
		for (Intent i : host.implicit) {
			last = MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()) ? i : last;
		}
		return last;
	}
}
