/*
 * Wires a JavaFX menu bar to the application's actions. FXML injects the menu items, `initialize`
 * opens the per-user preferences node and adjusts the bar for macOS, and `setToolkit` then
 * attaches a handler to each item. Most handlers pass straight to a `GTasksToolkit` method and log
 * any checked exception at SEVERE. The licence, help and update items build their own dialogs or
 * open a browser page instead. `setToolkit` must run after FXML loading, because it uses the
 * injected fields, and the licence handler reads the preferences node set in `initialize`.
 */
package a;

import gtaskstoolkit.GTasksToolkit;
import gtaskstoolkit.f;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

public class MainMenuController implements Initializable {

    /**
     * Per-user node keyed on `GTasksToolkit`'s package, created in `initialize`. It holds the
     * "email" and "invoice" strings that the licence dialog prefills from and saves to.
     */
    private Preferences preferences;

    /**
     * Set by `setToolkit`. The handlers there capture the method parameter of the same name, which
     * is the same object.
     */
    private GTasksToolkit toolkit;

    @FXML
    private MenuBar menuBar;

    @FXML
    private MenuItem exitMain;

    @FXML
    private MenuItem setToDeleteSelected;

    @FXML
    private MenuItem setToUndeleteSelected;

    @FXML
    private MenuItem renameListMI;

    @FXML
    private MenuItem deleteListMI;

    @FXML
    private MenuItem newTaskListMI;

    @FXML
    private MenuItem disconnectBtn;

    @FXML
    private MenuItem licenceDetailsBtn;

    @FXML
    private MenuItem undoChangesBtn;

    @FXML
    private MenuItem importMI;

    @FXML
    private MenuItem importTakeoutMI;

    @FXML
    private MenuItem exportMI;

    @FXML
    private MenuItem selectNoneMI;

    @FXML
    private MenuItem selectAllMI;

    @FXML
    private MenuItem setCompletedMI;

    @FXML
    private MenuItem setIncompleteMI;

    @FXML
    private MenuItem expandAllMI;

    @FXML
    private MenuItem collapseAllMI;

    @FXML
    private MenuItem fontBiggerMI;

    @FXML
    private MenuItem fontSmallerMI;

    @FXML
    private MenuItem resetViewMI;

    @FXML
    private MenuItem newTaskMI;

    @FXML
    private MenuItem reloadTasksMI;

    @FXML
    private MenuItem syncToGoogleMI;

    @FXML
    private CheckMenuItem lockColumnsMI;

    @FXML
    private MenuItem onlineHelp;

    @FXML
    private MenuItem updateMI;

    /**
     * Registers every menu handler and sets the lock-columns check mark from the stored state.
     * Calling it again replaces the handlers, since `setOnAction` keeps only one handler per item.
     */
    public void setToolkit(final GTasksToolkit toolkit) {

        this.toolkit = toolkit;

        setToDeleteSelected.setOnAction((ActionEvent event) -> {

            // An `IOException` from `toolkit.a()` is caught and logged with a null message, so the
            // menu stays usable and the user sees no error.
            try {

                toolkit.a();

            }
            catch (final IOException ex) {

                Logger.getLogger(MainMenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        setToUndeleteSelected.setOnAction((ActionEvent event) -> {

            try {

                toolkit.b();

            }
            catch (final IOException ex) {

                Logger.getLogger(MainMenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        renameListMI.setOnAction((ActionEvent event) -> {

            toolkit.w();
        });

        deleteListMI.setOnAction((ActionEvent event) -> {

            toolkit.x();
        });

        newTaskListMI.setOnAction((ActionEvent event) -> {

            toolkit.y();
        });

        exitMain.setOnAction((ActionEvent event) -> {

            // Closes the object returned by `toolkit.c()`. On macOS this item is hidden by
            // `initialize`.
            toolkit.c().close();
        });

        licenceDetailsBtn.setOnAction((ActionEvent event) -> {

            // A missing key comes back as the empty string, which the fields below replace with
            // placeholder text.
            final String email = preferences.get("email", "");

            final String invoice = preferences.get("invoice", "");

            final Dialog<Pair<String, String>> dialog = new Dialog<>();

            dialog.setTitle("Unlock GTasks Toolkit");

            dialog.setHeaderText("Please fill in your registered email address and invoice number");

            final ButtonType unlockType = new ButtonType("Unlock", ButtonBar.ButtonData.OK_DONE);

            dialog.getDialogPane().getButtonTypes().addAll(unlockType, ButtonType.CANCEL);

            final GridPane grid = new GridPane();

            grid.setHgap(10);

            grid.setVgap(10);

            grid.setPadding(new Insets(20, 20, 10, 10));

            final TextField emailField = new TextField();

            // With nothing stored, the fields are prefilled with "Registered Email" and "Invoice",
            // so neither is blank and Unlock starts enabled. Clicking Unlock without editing saves
            // those placeholders as the values.
            emailField.setText(email.equals("") ? "Registered Email" : email);

            emailField.setPrefWidth(300);

            final PasswordField invoiceField = new PasswordField();

            invoiceField.setText(invoice.equals("") ? "Invoice" : invoice);

            invoiceField.setPrefWidth(300);

            grid.add(new Label("Email:"), 0, 0);

            grid.add(emailField, 1, 0);

            grid.add(new Label("Invoice:"), 0, 1);

            grid.add(invoiceField, 1, 1);

            // The subscribe row and its website button are added only when `f.a()` returns false.
            if (!f.a()) {

                grid.add(new Label("Subscribe:"), 0, 2);

                final Button button = new Button("Open Website");

                button.setOnAction((ActionEvent buttonEvent) -> {

                    try {

                        // Any failure here is swallowed silently, including a bad URI, a browser
                        // that cannot be launched, or a platform where `Desktop` is unsupported.
                        Desktop.getDesktop().browse(new URI(
                                "https://www.vendor.example/component/osmembership/gtaskstoolkit-v1-x-yearly"));
                    }
                    catch (final Exception e) {

                        /*
                         * do nothing
                         */
                    }
                });

                button.setPrefWidth(300);

                grid.add(button, 1, 2);
            }

            // Fetches the Node behind the Unlock button type so its disabled state can follow the
            // two fields.
            final Node unlockButton = dialog.getDialogPane().lookupButton(unlockType);

            // This sets the initial state, and the two listeners below keep it current. Each
            // listener tests its own new value against the other field's current text, so Unlock
            // is enabled only when both trimmed values are non-empty. For example, email "  " with
            // invoice "123" disables it.
            if (invoiceField.textProperty().get().trim().isEmpty() || emailField.textProperty().get().trim().isEmpty()) {

                unlockButton.setDisable(true);
            }

            emailField.textProperty().addListener((observable, oldValue, newValue) -> unlockButton.setDisable(
                    newValue.trim().isEmpty() || invoiceField.textProperty().get().trim().isEmpty()));

            invoiceField.textProperty().addListener((observable, oldValue, newValue) -> unlockButton
                    .setDisable(newValue.trim().isEmpty() || emailField.textProperty().get().trim().isEmpty()));

            dialog.getDialogPane().setContent(grid);

            // Cancel or closing the window gives null. `showAndWait` then returns an empty
            // Optional and nothing is saved.
            dialog.setResultConverter((ButtonType dialogButton) -> {

                if (dialogButton == unlockType) {

                    return new Pair<>(emailField.getText(), invoiceField.getText());
                }
                return null;
            });

            final Optional<Pair<String, String>> result = dialog.showAndWait();

            // Both values are stored untrimmed. The alert asks for a restart because this handler
            // does nothing else with the new details.
            result.ifPresent((pairResult) -> {

                preferences.put("email", pairResult.getKey());

                preferences.put("invoice", pairResult.getValue());

                final Alert alert = new Alert(Alert.AlertType.INFORMATION);

                alert.setTitle("Licence Details Saved");

                alert.setHeaderText(null);

                alert.setContentText("Please Restart GTasks Toolkit");

                alert.showAndWait();
            });
        });

        undoChangesBtn.setOnAction((ActionEvent event) -> {

            toolkit.e();
        });

        importMI.setOnAction((ActionEvent event) -> {

            toolkit.f();
        });

        importTakeoutMI.setOnAction((ActionEvent event) -> {

            toolkit.g();
        });

        exportMI.setOnAction((ActionEvent event) -> {

            toolkit.h();
        });

        selectAllMI.setOnAction((ActionEvent event) -> {

            toolkit.i();
        });

        selectNoneMI.setOnAction((ActionEvent event) -> {

            toolkit.j();
        });

        setIncompleteMI.setOnAction((ActionEvent event) -> {

            toolkit.k();
        });

        setCompletedMI.setOnAction((ActionEvent event) -> {

            toolkit.l();
        });

        expandAllMI.setOnAction((ActionEvent event) -> {

            toolkit.m();
        });

        collapseAllMI.setOnAction((ActionEvent event) -> {

            toolkit.n();
        });

        fontBiggerMI.setOnAction((ActionEvent event) -> {

            toolkit.o();
        });

        fontSmallerMI.setOnAction((ActionEvent event) -> {

            toolkit.p();
        });

        resetViewMI.setOnAction((ActionEvent event) -> {

            toolkit.q();

            // Clears the lock check mark after `toolkit.q()`. This handler does not write the
            // "lockcolumns" value itself.
            lockColumnsMI.setSelected(false);
        });

        onlineHelp.setOnAction((ActionEvent event) -> {

            try {

                // A malformed address surfaces as `MalformedURLException` (an `IOException`) or
                // `URISyntaxException`. Those and any browse failure are ignored.
                final URI webPage = new URL("https://www.vendor-help.example").toURI();

                Desktop.getDesktop().browse(webPage);
            }
            catch (final URISyntaxException | IOException e) {

                /*
                 * do nothing
                 */
            }
        });

        updateMI.setOnAction((ActionEvent event) -> {

            try {

                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

                alert.setTitle("GTasksToolkit Version");

                // The header and text come from `GTasksToolkit.b` and `GTasksToolkit.A()`. If
                // `A()` throws `IOException`, the alert is never shown and the outer catch logs
                // it.
                alert.setHeaderText("You are using version " + GTasksToolkit.b);

                alert.setContentText(
                        "The latest version is " + GTasksToolkit.A() + "\nClick OK to see the latest downloads.");

                final Optional<ButtonType> result = alert.showAndWait();

                // Only OK opens the downloads page. Cancel closes the alert with no further
                // action.
                if (result.get() == ButtonType.OK) {

                    try {

                        final URI webPage = new URL("https://www.vendor.example/downloads").toURI();

                        Desktop.getDesktop().browse(webPage);
                    }
                    catch (final URISyntaxException | IOException e) {

                        /*
                         * do nothing
                         */
                    }
                }
            }
            catch (final IOException ex) {

                Logger.getLogger(MainMenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        newTaskMI.setOnAction((ActionEvent event) -> {

            toolkit.r();
        });

        syncToGoogleMI.setOnAction((ActionEvent event) -> {

            toolkit.u();
        });

        reloadTasksMI.setOnAction((ActionEvent event) -> {

            try {

                // `GeneralSecurityException` and `IOException` from `toolkit.s()` are logged the
                // same way, at SEVERE.
                toolkit.s();
            }
            catch (final GeneralSecurityException | IOException ex) {

                Logger.getLogger(MainMenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        lockColumnsMI.setOnAction((ActionEvent event) -> {

            // A `CheckMenuItem` toggles itself on click. Resetting it from "lockcolumns", read
            // through `toolkit.c` after `toolkit.t()`, makes the mark show the stored value rather
            // than the toggle.
            toolkit.t();

            lockColumnsMI.setSelected(toolkit.c.getBoolean("lockcolumns", false));
        });

        // The same read runs at setup, so the mark matches the stored state before any click. It
        // is unchecked when the key is absent.
        lockColumnsMI.setSelected(toolkit.c.getBoolean("lockcolumns", false));

        disconnectBtn.setOnAction((ActionEvent event) -> {

            try {

                // Disconnect calls the static `GTasksToolkit.d()`, not a method on the toolkit
                // instance.
                GTasksToolkit.d();
            }
            catch (final IOException ex) {

                Logger.getLogger(MainMenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    @Override
    public void initialize(final URL url, final ResourceBundle resourceBundle) {

        preferences = Preferences.userNodeForPackage(GTasksToolkit.class);

        final String os = System.getProperty("os.name");

        // When "os.name" starts with "Mac", the menus move into the macOS screen-top menu bar and
        // the exit item is hidden. A null property skips this branch, and the in-window bar is
        // kept.
        if (os != null && os.startsWith("Mac")) {

            menuBar.useSystemMenuBarProperty().set(true);

            exitMain.setVisible(false);
        }
    }
}
