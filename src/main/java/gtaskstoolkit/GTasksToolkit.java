/*
 * Signs in to a Google Tasks endpoint through OAuth, downloads every task list with its tasks, and
 * shows them in a two-level tree table where the user edits, marks, adds, imports and exports
 * tasks. The downloaded data in loaded is the baseline: e() rebuilds the view from clones of it,
 * and u() compares the view against it to choose insert, update and delete calls before reloading
 * through s(). Endpoints and client credentials come from SETTINGS, and stored tokens come from a
 * file store in the home directory. The column lock lives in user preferences, so later instances
 * start with it too.
 */
package gtaskstoolkit;

import a.MainMenuController;

import com.google.api.client.auth.oauth2.*;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.*;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.*;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.stage.*;

import org.apache.commons.csv.*;

public class GTasksToolkit extends Application {

    public static String b = "1.0";

    static final Properties SETTINGS = new Properties();

    static {

        final String file = System.getProperty("gtaskstoolkit.settings");

        try (InputStream in = GTasksToolkit.class.getResourceAsStream("settings.properties");
                InputStream override = file == null ? InputStream.nullInputStream() : new FileInputStream(file)) {

            SETTINGS.load(in);

            // Loaded second so any key in the override file replaces the bundled value; with no
            // gtaskstoolkit.settings property the override is an empty stream and adds nothing.
            SETTINGS.load(override);
        }
        catch (final IOException ex) {

            Logger.getLogger(GTasksToolkit.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Holds the lockcolumns flag, which persists across runs and across instances.
     */
    public final Preferences c = Preferences.userNodeForPackage(GTasksToolkit.class);

    /**
     * The root stays hidden and its value stays null; its children are list rows, each holding
     * Task rows. selected() falls back to this root when nothing is selected.
     */
    final TreeTableView<Object> tree = new TreeTableView<>(new TreeItem<>());

    /**
     * Null until s() has signed in; u() and the tests send requests through it.
     */
    Tasks service;

    // As last loaded; the view holds clones.
    private final Map<TaskList, List<Task>> loaded = new LinkedHashMap<>();

    /**
     * Current font size in pixels, moved by 2 per step in o() and p() and reset by q().
     */
    private double fontSize = Font.getDefault().getSize();

    private Stage stage;

    public static void main(final String[] args) {

        launch(args);
    }

    /**
     * The controller receives this instance before the window opens, and lock() must follow
     * columns() because it only touches columns that already exist. s() runs after show(), so a
     * sign-in or network failure is only logged and leaves an empty tree in an open window.
     */
    @Override
    public void start(final Stage stage) throws IOException {

        this.stage = stage;

        final FXMLLoader loader = new FXMLLoader(MainMenuController.class.getResource("MainMenu.fxml"));

        final MenuBar menuBar = loader.load();

        loader.<MainMenuController>getController().setToolkit(this);

        tree.setShowRoot(false);

        tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        columns();

        lock();

        stage.setScene(new Scene(new BorderPane(tree, menuBar, null, null, null)));

        stage.show();

        try {

            s();
        }
        catch (final GeneralSecurityException | IOException ex) {

            Logger.getLogger(GTasksToolkit.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Tokens live in .gtaskstoolkit under the home directory; s() and d() open the same store, so
     * they share the "user" entry.
     */
    private static FileDataStoreFactory store() throws IOException {

        return new FileDataStoreFactory(new File(System.getProperty("user.home"), ".gtaskstoolkit"));
    }

    /**
     * Removing the stored credential makes the next s() run the sign-in again, which the test
     * counts.
     */
    public static void d() throws IOException {

        StoredCredential.getDefaultDataStore(store()).delete("user");
    }

    public static String A() throws IOException {

        return read(SETTINGS.getProperty("version.url"));
    }

    static String read(final String url) throws IOException {

        try (InputStream in = new URL(url).openStream()) {

            // Trimming drops trailing whitespace, so a body of "valid\n" still equals "valid" in
            // the licence check.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    public Stage c() {

        return stage;
    }

    /**
     * authorize("user") returns the stored credential while it is still usable; otherwise it
     * prints the authorization URL and waits on a local receiver for the redirect.
     */
    public void s() throws GeneralSecurityException, IOException {

        final NetHttpTransport transport = new NetHttpTransport();

        final String clientId = SETTINGS.getProperty("oauth.client.id");

        final AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(
                BearerToken.authorizationHeaderAccessMethod(), transport, GsonFactory.getDefaultInstance(),
                new GenericUrl(SETTINGS.getProperty("oauth.token.url")),
                new ClientParametersAuthentication(clientId, SETTINGS.getProperty("oauth.client.secret")),
                clientId, SETTINGS.getProperty("oauth.auth.url"))
                .setScopes(List.of(TasksScopes.TASKS)).setDataStoreFactory(store()).build();

        final Credential credential = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver())
                .authorize("user");

        service = new Tasks.Builder(transport, GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(SETTINGS.getProperty("tasks.root.url")).build();

        // Cleared only after sign-in succeeds, so a failed sign-in keeps the previous baseline.
        loaded.clear();

        String listPage = null;

        // Each page request carries the previous nextPageToken, starting from null, until the
        // server returns none; a page with no items adds an empty list instead of null.
        do {

            final TaskLists lists = service.tasklists().list().setPageToken(listPage).execute();

            for (final TaskList list : Optional.ofNullable(lists.getItems()).orElse(List.of())) {

                final List<Task> tasks = new ArrayList<>();

                String taskPage = null;

                do {

                    // Completed and hidden tasks are requested too, so they appear in the view and
                    // in the baseline that u() compares against.
                    final com.google.api.services.tasks.model.Tasks page = service.tasks().list(list.getId())
                            .setShowCompleted(true).setShowHidden(true).setPageToken(taskPage).execute();

                    tasks.addAll(Optional.ofNullable(page.getItems()).orElse(List.of()));

                    taskPage = page.getNextPageToken();
                } while (taskPage != null);

                loaded.put(list, tasks);
            }

            listPage = lists.getNextPageToken();
        } while (listPage != null);

        e();
    }

    /**
     * Clones keep view edits from touching loaded, so calling this again discards every unsynced
     * edit, and u() can still detect changes by comparing against the originals.
     */
    public void e() {

        tree.getRoot().getChildren().clear();

        loaded.forEach((list, tasks) -> {

            final TreeItem<Object> item = list(list.clone());

            tasks.forEach(task -> item.getChildren().add(new TreeItem<>(task.clone())));
        });
    }

    /**
     * Task and TaskList compare by their field maps, so a view clone equal to any loaded object
     * counts as unchanged and sends no request. A list with no id is inserted first, and its
     * returned id is used for its tasks. Loaded lists missing from the view are deleted
     * afterwards, and on success s() reloads the view from the server.
     */
    public void u() {

        try {

            final Set<Object> unchanged = new HashSet<>(loaded.keySet());

            loaded.values().forEach(unchanged::addAll);

            final Set<String> kept = new HashSet<>();

            for (final TreeItem<Object> item : tree.getRoot().getChildren()) {

                TaskList list = (TaskList) item.getValue();

                if (list.getId() == null) {

                    list = service.tasklists().insert(list).execute();
                }
                else if (!unchanged.contains(list)) {

                    service.tasklists().update(list.getId(), list).execute();
                }

                kept.add(list.getId());

                for (final TreeItem<Object> row : item.getChildren()) {

                    final Task task = (Task) row.getValue();

                    // A new task flagged deleted before it was ever synced is dropped without any
                    // request.
                    if (task.getId() == null) {

                        if (task.getDeleted() == null) {

                            service.tasks().insert(list.getId(), task).execute();
                        }
                    }
                    else if (Boolean.TRUE.equals(task.getDeleted())) {

                        service.tasks().delete(list.getId(), task.getId()).execute();
                    }
                    else if (!unchanged.contains(task)) {

                        service.tasks().update(list.getId(), task.getId(), task).execute();
                    }
                }
            }

            // Example: loaded held lists with ids A and B and the view now holds only A, so kept
            // is {A} and B is deleted.
            for (final TaskList list : loaded.keySet()) {

                if (!kept.contains(list.getId())) {

                    service.tasklists().delete(list.getId()).execute();
                }
            }

            s();
        }
        catch (final GeneralSecurityException | IOException ex) {

            Logger.getLogger(GTasksToolkit.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Appends an expanded list row to the root and returns it so callers can add task rows under
     * it.
     */
    private TreeItem<Object> list(final TaskList list) {

        final TreeItem<Object> item = new TreeItem<>(list);

        item.setExpanded(true);

        tree.getRoot().getChildren().add(item);

        return item;
    }

    /**
     * Only title, notes, due and status are copied, and empty strings are skipped, so an empty CSV
     * cell leaves the field unset. A task joins the first list row whose title matches, or a new
     * one: CSV rows Trip,Pack and Trip,Map give one Trip list with two tasks. A null listTitle
     * throws, which both import methods catch and log.
     */
    private void addTask(final String listTitle, final Map<String, ?> values) {

        final Task task = new Task();

        for (final String name : List.of("title", "notes", "due", "status")) {

            if (values.get(name) != null && !"".equals(values.get(name))) {

                task.set(name, values.get(name));
            }
        }

        tree.getRoot().getChildren().stream()
                .filter(item -> listTitle.equals(((TaskList) item.getValue()).getTitle())).findFirst()
                .orElseGet(() -> list(new TaskList().setTitle(listTitle))).getChildren().add(new TreeItem<>(task));
    }

    private TreeItem<Object> selected() {

        return Optional.ofNullable(tree.getSelectionModel().getSelectedItem()).orElse(tree.getRoot());
    }

    /**
     * Only Task rows change. refresh() is needed because setting a field on the model object fires
     * nothing the cells observe.
     */
    private void eachSelectedTask(final Consumer<Task> change) {

        tree.getSelectionModel().getSelectedItems().stream()
                .filter(item -> item.getValue() instanceof Task)
                .forEach(item -> change.accept((Task) item.getValue()));

        tree.refresh();
    }

    /**
     * Empty when the dialog is cancelled; OK with blank text yields an empty string, not an empty
     * Optional.
     */
    private Optional<String> ask(final String header, final String text) {

        final TextInputDialog dialog = new TextInputDialog(text);

        dialog.setHeaderText(header);

        return dialog.showAndWait();
    }

    /**
     * Only sets the flag, which the Deleted column shows; u() sends the delete.
     */
    public void a() throws IOException {

        eachSelectedTask(task -> task.setDeleted(true));
    }

    public void b() throws IOException {

        // Null rather than false, because u() inserts a new task only when this flag is null.
        eachSelectedTask(task -> task.setDeleted(null));
    }

    public void k() {

        // The completion time is cleared with the status so the reopened task carries no old
        // completed timestamp.
        eachSelectedTask(task -> task.setStatus("needsAction").setCompleted(null));
    }

    public void l() {

        eachSelectedTask(task -> task.setStatus("completed"));
    }

    public void i() {

        tree.getSelectionModel().selectAll();
    }

    public void j() {

        tree.getSelectionModel().clearSelection();
    }

    /**
     * A selected task adds its new sibling. With nothing selected the root is used, and its null
     * value skips the dialog.
     */
    public void r() {

        final TreeItem<Object> item = selected();

        final TreeItem<Object> list = item.getValue() instanceof Task ? item.getParent() : item;

        if (list.getValue() != null) {

            ask("New task", "").ifPresent(title -> list.getChildren().add(new TreeItem<>(new Task().setTitle(title))));
        }
    }

    public void y() {

        // The new list has no id until u() inserts it.
        ask("New task list", "").ifPresent(title -> list(new TaskList().setTitle(title)));
    }

    public void w() {

        if (selected().getValue() instanceof TaskList list) {

            ask("Rename list", list.getTitle()).ifPresent(list::setTitle);

            tree.refresh();
        }
    }

    /**
     * Only the row is removed here. u() later deletes the list on the server because its id is
     * missing from kept, while a list never synced simply disappears.
     */
    public void x() {

        final TreeItem<Object> item = selected();

        if (item.getValue() instanceof TaskList list) {

            new Alert(Alert.AlertType.CONFIRMATION, "Delete the list " + list.getTitle() + "?")
                    .showAndWait().filter(ButtonType.OK::equals)
                    .ifPresent(answer -> tree.getRoot().getChildren().remove(item));
        }
    }

    public void h() {

        // showSaveDialog returns null on cancel, which Optional turns into no export.
        Optional.ofNullable(new FileChooser().showSaveDialog(stage)).ifPresent(this::export);
    }

    /**
     * Writes a header and then one record per task, with its list title first. Ids and the deleted
     * flag are not written, so importing the file again creates new tasks.
     */
    void export(final File file) {

        try (CSVPrinter printer = CSVFormat.DEFAULT.builder().setHeader("list", "title", "notes", "due", "status").get()
                .print(file, StandardCharsets.UTF_8)) {

            for (final TreeItem<Object> item : tree.getRoot().getChildren()) {

                for (final TreeItem<Object> row : item.getChildren()) {

                    final Task task = (Task) row.getValue();

                    printer.printRecord(((TaskList) item.getValue()).getTitle(), task.getTitle(), task.getNotes(),
                            task.getDue(), task.getStatus());
                }
            }
        }
        catch (final IOException ex) {

            Logger.getLogger(GTasksToolkit.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void f() {

        Optional.ofNullable(new FileChooser().showOpenDialog(stage)).ifPresent(this::importCsv);
    }

    /**
     * The first record supplies the header and is skipped, so columns may come in any order but
     * must be named. A file with no list column makes record.get throw; that is caught and logged,
     * and rows read before it stay added.
     */
    void importCsv(final File file) {

        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {

            for (final CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get()
                    .parse(reader)) {

                addTask(record.get("list"), record.toMap());
            }
        }
        catch (final IOException | RuntimeException ex) {

            Logger.getLogger(GTasksToolkit.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void g() {

        Optional.ofNullable(new FileChooser().showOpenDialog(stage)).ifPresent(this::importTakeout);
    }

    @SuppressWarnings("unchecked")
    void importTakeout(final File file) {

        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {

            final GenericJson takeout = GsonFactory.getDefaultInstance().fromReader(reader, GenericJson.class);

            // Expects top-level items holding lists, each with a title and its own items of task
            // maps. A missing items key yields no rows, and a differently shaped file fails a cast
            // that is caught below.
            for (final Map<String, Object> list : (List<Map<String, Object>>) takeout.getOrDefault("items", List.of())) {

                for (final Map<String, Object> task : (List<Map<String, Object>>) list.getOrDefault("items", List.of())) {

                    addTask((String) list.get("title"), task);
                }
            }
        }
        catch (final IOException | RuntimeException ex) {

            Logger.getLogger(GTasksToolkit.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void m() {

        tree.getRoot().getChildren().forEach(item -> item.setExpanded(true));
    }

    public void n() {

        tree.getRoot().getChildren().forEach(item -> item.setExpanded(false));
    }

    public void o() {

        // The compound assignment updates the field before the string is built: from a default of
        // 12.0 the style becomes -fx-font-size: 14.0px;.
        tree.setStyle("-fx-font-size: " + (fontSize += 2) + "px;");
    }

    public void p() {

        tree.setStyle("-fx-font-size: " + (fontSize -= 2) + "px;");
    }

    /**
     * Rebuilt columns come back in their first order and are resizable and reorderable by default.
     * With the stored flag also cleared, lock() is not needed here.
     */
    public void q() {

        fontSize = Font.getDefault().getSize();

        tree.setStyle("");

        columns();

        c.putBoolean("lockcolumns", false);
    }

    public void t() {

        // Flips the stored flag, so new instances open with the same lock state.
        c.putBoolean("lockcolumns", !c.getBoolean("lockcolumns", false));

        lock();
    }

    /**
     * Each column uses its lower-cased name as a key into the row's GenericJson, which works for
     * both list and task rows. A key a row lacks, such as notes on a list, shows an empty cell.
     */
    private void columns() {

        tree.getColumns().clear();

        for (final String name : List.of("Title", "Notes", "Due", "Status", "Deleted")) {

            final TreeTableColumn<Object, Object> column = new TreeTableColumn<>(name);

            column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(
                    ((GenericJson) cell.getValue().getValue()).get(name.toLowerCase())));

            tree.getColumns().add(column);
        }
    }

    private void lock() {

        final boolean lock = c.getBoolean("lockcolumns", false);

        tree.getColumns().forEach(column -> {

            column.setResizable(!lock);

            column.setReorderable(!lock);
        });
    }
}
