/*
 * Base MIDlet for the application. On construction it records itself as the shared instance, then
 * loads saved settings, pending downloads and cookies from record stores. A settings form and a
 * cookie editor share one commandAction, which tells screens apart by command type and priority
 * rather than by the screen that sent them. Each persisted store keeps one record holding a run of
 * DataOutputStream fields, rewritten in full on every save and read back until the stream runs
 * out. It also copies every record store to a backup file and restores from it, keeps a list of
 * URLs in its own store, and diverts http URLs to the downloader.
 */
package libo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet implements CommandListener {

    /**
     * Screen to return to when the settings form is saved or closed; showSettings sets it.
     */
    private static Displayable previous;
    /**
     * Cookie list shown by the HELP command; the delete, edit and editor-confirm branches update
     * it by row index.
     */
    private List list;
    /**
     * Shared by the settings form and the cookie list; commandAction returns to previous on any
     * BACK-type command.
     */
    private static final Command Back = new Command("Назад", Command.BACK, 1);
    static Display display;
    /**
     * instance and display must be assigned before loadSettings, which falls back to
     * instance.getAppProperty when no settings record exists.
     */
    protected MIDlet() {
        instance = this;
        display = Display.getDisplay(this);

        loadSettings();
    }

    /**
     * Builds a new form on each call. The three text fields are read back by position in the OK
     * branch, so their order here must match indexes 0, 1 and 2 there. The cookie, backup and
     * import commands are told apart only by their types HELP, STOP and EXIT, not by their labels.
     */
    public static void showSettings(Displayable current) {
        previous = current;
        Form form = new Form("Диспетчер параметров");
        form.setCommandListener(instance);
        form.addCommand(new Command("Сохранить", Command.OK, 1));
        form.addCommand(Back);
        form.addCommand(new Command("Управление Cookie", Command.HELP, 1));
        form.addCommand(new Command("Резервное копирование записей", Command.STOP, 1));
        form.addCommand(new Command("Импорт Backup", Command.EXIT, 1));
        form.append(new TextField("Резервное копирование пути", DownLoad.backupPath, 256, TextField.ANY));
        form.append(new TextField("Загрузить путь", DownLoad.savepath, 256, TextField.ANY));
        form.append(new TextField("Клавиша меню", String.valueOf(Panel.key), 10, TextField.ANY));
        display.setCurrent(form);
    }

    //Cookie
    private static Hashtable cookies = new Hashtable();

    /**
     * Returns null when no cookie is stored for the host.
     */
    static String getCookie(String host) {
        return (String) cookies.get(host);
    }

    /**
     * Writes every host/cookie pair as two UTF strings into record 1 of the cookie store, creating
     * the store if it is absent; any failure is swallowed.
     */
    private static void saveCookies() {
        try {
            RecordStore store = RecordStore.openRecordStore("chen_cookie_rms", true);
            // With no cookies left, an existing record is blanked rather than deleted; loading
            // skips records of two bytes or less, so the blank record reads back as no cookies.
            if (cookies.isEmpty() && store.getNumRecords() > 0) {
                store.setRecord(1, new byte[0], 0, 0);
                store.closeRecordStore();
                return;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (Enumeration en = cookies.keys(); en.hasMoreElements();) {
                String key = (String) en.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) cookies.get(key));
            }
            out.flush();
            out.close();
            byte[] data = buffer.toByteArray();
            // Record 1 is the first record added to the store, so the first save adds it and later
            // saves overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    //Дополнительные настройки
    public void commandAction(Command c, Displayable d) {
        // Dispatch depends only on command type, and for SCREEN and ITEM also on priority: 18 add,
        // 19 delete, 20 edit and 21 save on the cookie list; 22 confirm and 23 cancel in the
        // editor.
        switch (c.getCommandType()) {
            case Command.BACK:
                display.setCurrent(previous);
                break;
            case Command.OK:
                Form form = (Form) d;
                // Fields are read by position as built in showSettings: backup path, download
                // path, then menu key.
                DownLoad.backupPath = ((TextField) form.get(0)).getString();
                DownLoad.savepath = ((TextField) form.get(1)).getString();
                try {
                    // A non-numeric key entry keeps the previous Panel.key, while both paths are
                    // still saved.
                    Panel.key = Integer.parseInt(((TextField) form.get(2)).getString());
                } catch (NumberFormatException ex) {
                }
                try {
                    // Layout is backup path, download path, then the key as an int; loadSettings
                    // reads the same order, so both must change together.
                    RecordStore store = RecordStore.openRecordStore("chen_set_rms", true);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    out.writeUTF(DownLoad.backupPath);
                    out.writeUTF(DownLoad.savepath);
                    out.writeInt(Panel.key);
                    out.close();
                    byte[] data = buffer.toByteArray();
                    if (store.getNumRecords() > 0) {// 更新记录
                        store.setRecord(1, data, 0, data.length);
                    } else {// 添加记录
                        store.addRecord(data, 0, data.length);
                    }
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
                display.setCurrent(previous);

                break;
            case Command.HELP:
                // The list is rebuilt from the current cookie keys each time. The edit command is
                // also the select command, so selecting an entry opens the editor.
                list = new List("Управление Cookie", List.IMPLICIT);
                list.setCommandListener(this);
                list.addCommand(new Command("Добавлено", Command.SCREEN, 18));
                Command cmd = new Command("Изменить", Command.SCREEN, 20);
                list.addCommand(cmd);
                list.setSelectCommand(cmd);
                list.addCommand(new Command("Удалить", Command.SCREEN, 19));
                list.addCommand(new Command("Сохранить", Command.SCREEN, 21));
                list.addCommand(Back);
                for (Enumeration en = MIDlet.cookies.keys(); en.hasMoreElements();) {
                    list.append((String) en.nextElement(), null);
                }
                list.setCommandListener(this);
                display.setCurrent(list);
                break;
            case Command.STOP:
                backupRecords();
                break;
            case Command.EXIT:
                restoreRecords();
                break;
            case Command.SCREEN:
                // Only the cookie list adds SCREEN commands, so d is that list here.
                List shown = (List) d;
                switch (c.getPriority()) {
                    case 18:
                        // -1 marks the editor as adding a new entry instead of replacing a row.
                        selectedIndex = -1;
                        showCookieEditor("", "");
                        return;
                    case 19:
                        try {
                            // The map entry and the list row are removed using the same selected
                            // index; with nothing selected the index is -1 and the resulting
                            // exception is ignored.
                            MIDlet.cookies.remove(shown.getString(shown.getSelectedIndex()));
                            list.delete(shown.getSelectedIndex());
                        } catch (Exception ex) {
                        }
                        return;
                    case 20:
                        try {
                            selectedIndex = shown.getSelectedIndex();
                            showCookieEditor(shown.getString(selectedIndex), (String) cookies.get(shown.getString(selectedIndex)));
                        } catch (Exception ex) {
                        }
                        return;
                    case 21:
                        // Only this action persists cookies; add, edit and delete change memory
                        // only.
                        saveCookies();
                }
                break;
            case Command.ITEM:
                // Priority 22 is the editor's OK; cancel (23) skips this block and just shows the
                // list again.
                if (c.getPriority() == 22) {
                    form = (Form) d;
                    String host = ((TextField) form.get(0)).getString();
                    String cookie = ((TextField) form.get(1)).getString();
                    // When editing, the old host key is removed first, so a renamed host leaves no
                    // stale entry, and the row text is replaced in place.
                    if (selectedIndex >= 0) {
                        MIDlet.cookies.remove(list.getString(selectedIndex));
                        list.set(selectedIndex, host, null);
                    } else {
                        list.append(host, null);
                    }
                    // put replaces any cookie already stored for the same host.
                    cookies.put(host, cookie);
                }
                display.setCurrent(list);
                break;
        }
    }
    /**
     * Row of list being edited, or -1 when the editor adds a new cookie; it is set before
     * showCookieEditor is called.
     */
    private int selectedIndex;

    /**
     * The two fields are read back by position, host then cookie, in the ITEM branch of
     * commandAction.
     */
    private void showCookieEditor(String host, String cookie) {
        Form form = new Form("Изменить Cookie");
        form.append(new TextField("Host：", host, 512, TextField.ANY));
        form.append(new TextField("Cookie：", cookie, 512, TextField.ANY));
        form.setCommandListener(this);
        form.addCommand(new Command("OK", Command.ITEM, 22));
        form.addCommand(new Command("Отменить", Command.ITEM, 23));
        display.setCurrent(form);
    }

    // Загрузить файл

    static void saveDownloads() {   //Запись загрузки

        // Each DownLoadInfo is written as four UTF strings, two ints and two booleans into record
        // 1; loadDownloads reads the fields in the same order.
        Enumeration en = DownLoadView.getInfoElements();
        boolean hasDetails = en.hasMoreElements();

        try {
            RecordStore store = RecordStore.openRecordStore("chen_download_rms", true);
            // As with cookies, an empty collection blanks the existing record, so loading finds no
            // entries.
            if (!hasDetails && store.getNumRecords() > 0) {
                store.setRecord(1, new byte[0], 0, 0);
                store.closeRecordStore();
                return;
            }
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buff);

            while (en.hasMoreElements()) {
                DownLoadInfo detail = (DownLoadInfo) en.nextElement();
                out.writeUTF(detail.url);
                out.writeUTF(detail.folder);
                out.writeUTF(detail.fileName);
                out.writeUTF(detail.message);

                out.writeInt(detail.downloadedSize);
                out.writeInt(detail.totalSize);
                out.writeBoolean(detail.resumable);
                out.writeBoolean(detail.finished);
            }
            out.flush();
            out.close();
            byte[] data = buff.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length); //обновить записи
            } else {
                store.addRecord(data, 0, data.length);  //Добавить запись
            }
            store.closeRecordStore();

        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the download list: finished entries become plain info rows, and unfinished ones are
     * wrapped in a DownLoad task. Reading stops at the first exception, normally the end of data,
     * so a partly written trailing entry is dropped without being added.
     */
    private static void loadDownloads() {

        try {
            // Opened without create, so on a first run with no store the exception is ignored and
            // nothing loads.
            RecordStore store = RecordStore.openRecordStore("chen_download_rms", false);

            byte[] data = store.getRecord(1);

            // Blanked zero-length records fail this length check and load nothing.
            if ((data != null) && (data.length > 2)) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    while (true) {  //Узнать все загрузки
                        DownLoadInfo detail = new DownLoadInfo();

                        detail.url = dis.readUTF();
                        detail.folder = dis.readUTF();
                        detail.fileName = dis.readUTF();
                        detail.message = dis.readUTF();
                        detail.downloadedSize = dis.readInt();
                        detail.totalSize = dis.readInt();
                        detail.resumable = dis.readBoolean();
                        detail.finished = dis.readBoolean();
                        if (detail.finished) {
                            DownLoadView.addInfo(detail);
                        } else {
                            DownLoadView.addTask(new DownLoad(detail));   //Добавить задачу на загрузку
                        }
                    }
                } catch (Exception eof) {
                    dis.close();
                }
            }
            store.closeRecordStore();

        } catch (Exception ex) {
        }
    }

    // http-ссылки уходят в загрузчик, после чего вызывающему бросается исключение
    public final boolean qlatformRequest(String url) {

        try {
            // Only the plain http prefix is diverted; https and every other scheme go to
            // platformRequest.
            if (url.startsWith("http://")) {
                new DownLoad(url).start();
                // Caught just below and rethrown through sneakyThrow, so for diverted URLs the
                // caller gets an exception instead of a boolean.
                throw new Exception();
            }
            return platformRequest(url);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown without
     * being declared. The RuntimeException return type only lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Called from the constructor. If the settings store is missing or unreadable, the menu key
     * comes from the menukey application property, or 48 when that is absent or not a number.
     */
    private static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("chen_set_rms", false);

            byte[] data = store.getRecord(1);
            if (data != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                DownLoad.backupPath = dis.readUTF();
                DownLoad.savepath = dis.readUTF();
                Panel.key = dis.readInt();
                dis.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                Panel.key = Integer.parseInt(instance.getAppProperty("menukey"));
            } catch (Exception argss) {
                Panel.key = 48;
            }
        }
        // Downloads and cookies still load when settings failed, because each has its own try
        // block.
        loadDownloads();
        try {
            RecordStore store = RecordStore.openRecordStore("chen_cookie_rms", false);

            byte[] data = store.getRecord(1);

            if ((data != null) && (data.length > 2)) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    while (true) {  //Прочитать все Cookie
                        // Arguments are evaluated left to right, so the host is read before its
                        // cookie.
                        cookies.put(dis.readUTF(), dis.readUTF());
                    }
                } catch (Exception eof) {
                    dis.close();
                }
            }
            store.closeRecordStore();

        } catch (Exception ex) {
        }
        // Defaults apply only when no stored settings supplied the paths.
        if (DownLoad.backupPath == null) {
            DownLoad.backupPath = "file:///E:/opera5.rms";
        }
        if (DownLoad.savepath == null) {
            DownLoad.savepath = "file:///E:/Download";
        }
    }

    /**
     * Dumps every record store to the backup file. For each store it writes the name, then for
     * each record its id, its length and its bytes (length 0 when empty), then an end marker.
     */
    private static void backupRecords() {
        FileConnection con = null;
        DataOutputStream out = null;
        try {
            con = (FileConnection) Connector.open(DownLoad.backupPath, Connector.WRITE);
            try {
                // Truncating clears an existing file; if that throws, as for a file that does not
                // exist, the file is created instead.
                con.truncate(0);    //Очистить
            } catch (Exception e) {
                con.create();       //Создать файл
            }
        } catch (Throwable ex) {
        }

        try {
            out = con.openDataOutputStream();
        } catch (Exception ex) {
            return;
        }
        try {
            String stores[] = RecordStore.listRecordStores();
            if (stores.length > 0) {
                for (int i = 0; i < stores.length; i++) {
                    String store = stores[i];
                    out.writeUTF(store);
                    RecordStore rs = RecordStore.openRecordStore(store, false);
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    while (re.hasNextElement()) {
                        int id = re.nextRecordId();
                        byte data[] = rs.getRecord(id);
                        out.writeInt(id);
                        if (data != null && data.length > 0) {
                            out.writeInt(data.length);
                            out.write(data);
                            out.flush();
                        } else {
                            out.writeInt(0);
                        }
                    }
                    // Ids from enumerateRecords are positive, so 0 can end a store's records,
                    // matching the id > 0 loop in restoreRecords.
                    out.writeInt(0);   //这个记录仓不再有其它数据
                    rs.closeRecordStore();
                }
            }
        } catch (Throwable ex) {
            display.setCurrent(new Alert("fail " + ex.toString()));
            return;
        } finally {
            try {
                out.flush();
                out.close();
                con.close();
            } catch (Exception d) {
            }

        }
        display.setCurrent(new Alert("ok"));
    }

    /**
     * Reads the whole backup file into memory and replays it: each store is opened or created by
     * name, and its records are written back under their saved ids.
     */
    private static void restoreRecords() {
        FileConnection con = null;
        try {
            con = (FileConnection) Connector.open(DownLoad.backupPath, Connector.READ);
        } catch (Throwable ex) {
            return;
        }
        try {
            InputStream ins = con.openInputStream();
            int leng = (int) con.fileSize();
            int ava = leng;
            byte re[] = new byte[leng];
            // read may return fewer bytes than requested, so the loop writes at offset ava - leng
            // until all fileSize bytes are in; a 100-byte file read as 60 then 40 fills offsets 0
            // and 60.
            for (; leng > 0; leng -= ins.read(re, ava - leng, leng)) {
                ;
            }
            ins.close();
            con.close();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(re));
            // re is reused as a zero-length array for the padding records added below.
            re = new byte[0];
            while (true) {
                String next;
                try {
                    // End of data where a store name is expected ends the restore normally.
                    next = in.readUTF();
                } catch (Exception ex) {
                    in.close();
                    break;
                }
                RecordStore rs = RecordStore.openRecordStore(next, true);
                int id;
                while ((id = in.readInt()) > 0) {
                    int size = in.readInt();
                    // addRecord cannot choose an id, so empty records are added until the next
                    // free id passes id. With next id 1 and a saved id 3, records 1, 2 and 3 are
                    // added, and 3 is then overwritten; an id that already exists is simply
                    // overwritten.
                    while (rs.getNextRecordID() <= id) {
                        rs.addRecord(re, 0, 0);
                    }
                    // A record saved as empty keeps its empty padding record.
                    if (size > 0) {
                        byte data[] = new byte[size];
                        in.readFully(data);
                        rs.setRecord(id, data, 0, data.length);
                    }
                }
                rs.closeRecordStore();
            }
        } catch (Throwable ex) {

            display.setCurrent(new Alert("fail " + ex.toString()));
            return;
        }
        display.setCurrent(new Alert("ok"));
    }

    /**
     * Replaces the list contents with the stored URLs in stored order; the list is cleared only
     * when the record exists, so a missing store leaves it untouched.
     */
    static void loadCutList(List list) {
        try {
            RecordStore store = RecordStore.openRecordStore("chen_cut_rms", false);
            byte data[] = store.getRecord(1);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                list.deleteAll();
                while (true) {
                    try {
                        list.append(in.readUTF(), null);
                    } catch (Exception ex) {
                        break;
                    }
                }
                in.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Prepends url: it is written first and every stored URL is copied after it, so the newest
     * entry shows first in loadCutList. Duplicates are not checked.
     */
    static void addCutEntry(String url) {
        if (url == null || url.length() <= 0) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("chen_cut_rms", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(url);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    while (true) {
                        try {
                            out.writeUTF(in.readUTF());
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    in.close();
                }
                out.flush();
                out.close();
                store.setRecord(1, buffer.toByteArray(), 0, buffer.size());
            } else {
                out.flush();
                out.close();
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites the stored URLs, replacing each entry equal to old with update, or dropping it when
     * update is null; other entries keep their order. Without an existing store the open throws,
     * and the method does nothing.
     */
    static void updateCutEntry(String old, String update) {
        if (old == null || old.length() <= 0) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("chen_cut_rms", false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                if (data == null) {
                    store.closeRecordStore();
                    return;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                while (true) {
                    try {
                        String url = in.readUTF();
                        if (!old.equals(url)) {
                            out.writeUTF(url);
                        } else if (update != null) {
                            out.writeUTF(update);
                        }
                    } catch (Exception ex) {
                        break;
                    }
                }
                in.close();
                out.close();
                store.setRecord(1, buffer.toByteArray(), 0, buffer.size());
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Set by the constructor; static code such as showSettings and Panel uses it as the command
     * listener and to reach MIDlet methods.
     */
    public static MIDlet instance;
}
