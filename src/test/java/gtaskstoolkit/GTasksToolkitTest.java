/*
 * Drives the toolkit end to end against a local Python server (stubs/server.py) loaded with
 * stubs/Tasks.json, with SETTINGS pointed at stubs/settings.properties through the
 * gtaskstoolkit.settings property. Sign-in completes without a browser by catching the printed
 * authorization URL on System.out and requesting it. Helpers queue work on the JavaFX thread:
 * fire() clicks a menu item by id and answers its dialogs, run() waits for a job and rethrows its
 * failures, and get(), last() and select() address rows by visible index. All tests share one
 * toolkit and one server, so row numbers follow the data in stubs/Tasks.json.
 */
package gtaskstoolkit;

import com.google.api.client.json.GenericJson;
import com.google.api.services.tasks.model.Task;

import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.*;
import javafx.stage.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.*;

class GTasksToolkitTest {

    static int signIns;

    static GTasksToolkit toolkit;

    @BeforeAll
    static void start() throws Exception {

        // readLine blocks until the server prints its first line, so no request runs before it is
        // listening; its stderr is discarded.
        new ProcessBuilder("python3", "stubs/server.py", "8765", "stubs/Tasks.json")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start().inputReader().readLine();

        // Must come before the first use of GTasksToolkit, whose static initializer reads this
        // property once.
        System.setProperty("gtaskstoolkit.settings", "stubs/settings.properties");

        // Only println(String) is overridden, and it never calls super, so those lines are
        // swallowed. A line containing /auth? counts as a sign-in and is fetched asynchronously
        // with redirects followed, which completes the sign-in without a browser.
        System.setOut(new PrintStream(System.out) {

            @Override
            public void println(final String line) {

                if (line.contains("/auth?")) {

                    signIns++;

                    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().sendAsync(
                            HttpRequest.newBuilder(URI.create(line.trim())).build(), HttpResponse.BodyHandlers.discarding());
                }
            }
        });

        Platform.startup(() -> { });

        // Keeps the JavaFX runtime alive after the exit test closes the window.
        Platform.setImplicitExit(false);

        toolkit = open();
    }

    @AfterAll
    static void stop() {

        // Ends the Python server started above.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
    }

    static GTasksToolkit open() throws Exception {

        final GTasksToolkit program = new GTasksToolkit();

        run(() -> program.start(new Stage()));

        return program;
    }

    /**
     * assertDoesNotThrow turns any exception on the FX thread into an assertion failure, which
     * get() rethrows in the test thread. get() also blocks until the job has run.
     */
    static void run(final Executable job) throws Exception {

        final FutureTask<Object> task = new FutureTask<>(() -> assertDoesNotThrow(job), null);

        Platform.runLater(task);

        task.get();
    }

    /**
     * The item is fired with a plain runLater because its dialog may wait in showAndWait, and
     * blocking here would stop the answers from being queued. Each answer fills the newest
     * window's text field, if it has one, and presses OK. Only items directly inside each menu are
     * searched.
     */
    static void fire(final String id, final String... answer) throws Exception {

        Platform.runLater(() -> ((MenuBar) toolkit.c().getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
                .flatMap(menu -> menu.getItems().stream()).filter(item -> id.equals(item.getId())).findFirst().get()
                .fire());

        for (final String text : answer) {

            run(() -> {

                final DialogPane pane = (DialogPane) Window.getWindows().get(Window.getWindows().size() - 1)
                        .getScene().getRoot();

                if (pane.lookup(".text-field") instanceof TextField field) {

                    field.setText(text);
                }

                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
        }

        // Waits until everything queued before it on the FX thread has finished.
        run(() -> { });
    }

    /**
     * Indexes count visible rows without the hidden root, so collapsing lists shifts them; given a
     * value, it sets the field instead of reading it.
     */
    static Object get(final int row, final String field, final Object... value) {

        final GenericJson json = (GenericJson) toolkit.tree.getTreeItem(row).getValue();

        return value.length == 0 ? json.get(field) : json.set(field, value[0]);
    }

    static int last() {

        return toolkit.tree.getExpandedItemCount() - 1;
    }

    static void select(final int row) throws Exception {

        run(() -> toolkit.tree.getSelectionModel().select(row));
    }

    @Test
    void startReloadDisconnectExitLicenceAndVersion() throws Exception {

        // The task is added through the service, outside the view, so the reload must fetch it
        // from the server.
        toolkit.service.tasks().insert((String) get(4, "id"), new Task().setTitle("New")).execute();

        final int signedIn = signIns;

        fire("reloadTasksMI");

        assertEquals("New", get(7, "title"));

        fire("disconnectBtn");

        // With the stored credential removed, this reload has to sign in again, adding exactly one
        // to signIns.
        fire("reloadTasksMI");

        assertEquals(signedIn + 1, signIns);

        fire("exitMain");

        assertFalse(toolkit.c().isShowing());

        assertFalse(f.a());

        assertEquals("1.1", GTasksToolkit.A());
    }

    @Test
    void editsChangeOnlyTheViewUntilUndo() throws Exception {

        fire("selectAllMI");

        assertEquals(last() + 1, toolkit.tree.getSelectionModel().getSelectedItems().size());

        fire("selectNoneMI");

        assertTrue(toolkit.tree.getSelectionModel().isEmpty());

        select(3);

        fire("setIncompleteMI");

        assertEquals("needsAction", get(3, "status"));

        fire("setCompletedMI");

        fire("setToDeleteSelected");

        assertEquals("completed", get(3, "status"));

        assertEquals(true, get(3, "deleted"));

        fire("setToUndeleteSelected");

        assertNull(get(3, "deleted"));

        final int rows = last();

        fire("newTaskListMI", "Errands");

        select(last());

        fire("newTaskMI", "Post letter");

        fire("renameListMI", "Shopping");

        assertEquals("Shopping", get(last() - 1, "title"));

        assertEquals("Post letter", get(last(), "title"));

        select(0);

        // The empty answer just presses OK on the confirmation, which has no text field.
        fire("deleteListMI", "");

        assertEquals("Work", get(0, "title"));

        // Undo restores the row count and the first list from the baseline.
        fire("undoChangesBtn");

        assertEquals(rows, last());

        assertEquals("Home", get(0, "title"));
    }

    @Test
    void importSyncExportAndTakeout() throws Exception {

        final File file = File.createTempFile("tasks", ".csv");

        // The Map row's notes hold a comma, doubled quotes and a newline, to check CSV quoting in
        // both directions.
        Files.writeString(file.toPath(), "list,title,notes,due,status\nOld,Gone,,,\nTrip,Pack,,,\nTrip,Map,\"a, \"\"b\"\"\nc\",,");

        final int rows = last();

        run(() -> toolkit.importCsv(file));

        fire("syncToGoogleMI");

        assertEquals("a, \"b\"\nc", get(rows + 5, "notes"));

        // After the first sync the imported rows after rows are Old, Gone, Trip, Pack and Map;
        // this renames Trip, flags Pack, completes Map and removes the Old list.
        run(() -> {

            get(rows + 3, "title", "Holiday");

            get(rows + 4, "deleted", true);

            get(rows + 5, "status", "completed");

            toolkit.tree.getRoot().getChildren().remove(toolkit.tree.getTreeItem(rows + 1));
        });

        fire("syncToGoogleMI");

        // The sync deletes Old and Pack, so only the Holiday list and its Map task remain after
        // the reload.
        assertEquals(rows + 2, last());

        assertEquals("Holiday", get(rows + 1, "title"));

        assertEquals("completed", get(rows + 2, "status"));

        run(() -> {

            toolkit.export(file);

            toolkit.importCsv(file);
        });

        assertEquals("a, \"b\"\nc", get(last(), "notes"));

        // Exported files carry no ids, so the re-imported Map task is a new one.
        assertNull(get(last(), "id"));

        Files.writeString(file.toPath(), "{\"items\":[{\"title\":\"Garden\",\"items\":[{\"title\":\"Mow\"}]}]}");

        run(() -> toolkit.importTakeout(file));

        assertEquals("Mow", get(last(), "title"));

        fire("undoChangesBtn");
    }

    @Test
    void viewItemsChangeTheTreeAndResetViewUndoesThem() throws Exception {

        // With every list collapsed, row 1 is the second list; after expanding it is the first
        // list's first task.
        fire("collapseAllMI");

        assertEquals("Work", get(1, "title"));

        fire("expandAllMI");

        fire("fontBiggerMI");

        fire("fontBiggerMI");

        fire("fontSmallerMI");

        assertEquals("Buy milk", get(1, "title"));

        // Two steps up and one down leave the default size plus 2.
        assertTrue(toolkit.tree.getStyle().contains(javafx.scene.text.Font.getDefault().getSize() + 2 + "px"));

        run(() -> toolkit.tree.getColumns().add(toolkit.tree.getColumns().remove(0)));

        fire("lockColumnsMI");

        // A fresh instance reads the stored lock flag, so its columns start locked.
        assertFalse(open().tree.getColumns().get(0).isResizable());

        fire("resetViewMI");

        assertTrue(toolkit.tree.getColumns().get(0).isReorderable());

        assertEquals("Title", toolkit.tree.getColumns().get(0).getText());

        assertEquals("", toolkit.tree.getStyle());
    }
}
