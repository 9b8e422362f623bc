// Stand-in for the player at the keyboard (stubs/): each typed line is one action, run on the
// client thread. The README lists the actions.
package standin;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.network.Connection;

public final class ClientDriver {

    private final Minecraft minecraft;

    public ClientDriver(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Runs one action and returns what it shows; unknown actions return the usage. */
    public String run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.startsWith("/")) {
            return onClientThread(() -> sendCommand(trimmed.substring(1)));
        }
        int space = trimmed.indexOf(' ');
        String action = space < 0 ? trimmed : trimmed.substring(0, space);
        String argument = space < 0 ? "" : trimmed.substring(space + 1);
        try {
            switch (action) {
                case "screen":
                    return onClientThread(this::describeScreen);
                case "click":
                    return onClientThread(() -> click(argument));
                case "clickat": {
                    String[] xy = argument.split(" +");
                    return onClientThread(() -> clickAt(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
                }
                case "type":
                    return onClientThread(() -> type(argument));
                case "key":
                    return onClientThread(() -> key(Integer.parseInt(argument)));
                case "hold":
                    return onClientThread(() -> hold(argument));
                case "scroll": {
                    String[] parts = argument.split(" +");
                    double delta = Double.parseDouble(parts[0]);
                    double x = parts.length > 2 ? Double.parseDouble(parts[1]) : Minecraft.GUI_WIDTH / 2.0;
                    double y = parts.length > 2 ? Double.parseDouble(parts[2]) : Minecraft.GUI_HEIGHT / 2.0;
                    return onClientThread(() -> screenOrNone(screen -> "scrolled: " + screen.mouseScrolled(x, y, 0, delta)));
                }
                case "wait":
                    waitTicks(Integer.parseInt(argument));
                    return "";
                case "select":
                    return onClientThread(() -> select(Integer.parseInt(argument)));
                case "hud":
                    return onClientThread(this::describeHud);
                default:
                    return usage();
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            return usage();
        }
    }

    private static String usage() {
        return "Actions: screen | click <index|label> | clickat <x> <y> | type <text> | key <code> | "
                + "hold <key mapping> | scroll <delta> [x y] | wait <ticks> | select <row> | /<command> | hud | quit";
    }

    /** Waits until the game loop has run that many more ticks. */
    public void waitTicks(int count) {
        long target = minecraft.getTicks() + count;
        while (minecraft.getTicks() < target) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private String onClientThread(java.util.function.Supplier<String> action) {
        try {
            return CompletableFuture.supplyAsync(action, minecraft).get(30, TimeUnit.SECONDS);
        } catch (Exception exception) {
            return "Failed: " + (exception.getCause() != null ? exception.getCause() : exception);
        }
    }

    private String screenOrNone(java.util.function.Function<Screen, String> action) {
        Screen screen = minecraft.screen;
        return screen == null ? "No screen is open" : action.apply(screen);
    }

    public String describeScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "No screen is open" + (minecraft.player != null ? " (in the world)" : "");
        }
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(screen.getTitle().getString())
                .append(" (").append(screen.getClass().getSimpleName()).append(")\n");
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0);
        for (GuiGraphics.Text text : graphics.texts()) {
            out.append("  | ").append(text.text()).append('\n');
        }
        List<? extends GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++) {
            out.append("  [").append(i).append("] ").append(describe(children.get(i))).append('\n');
        }
        return out.toString().stripTrailing();
    }

    private static String describe(GuiEventListener widget) {
        if (widget instanceof Button button) {
            return "Button \"" + button.getMessage().getString() + "\"";
        }
        if (widget instanceof EditBox box) {
            return "EditBox \"" + box.getValue() + "\"" + (box.isFocused() ? " (focused)" : "");
        }
        return widget.getClass().getSimpleName();
    }

    private String click(String target) {
        return screenOrNone(screen -> {
            List<? extends GuiEventListener> children = screen.children();
            GuiEventListener found = null;
            if (target.matches("\\d+")) {
                int index = Integer.parseInt(target);
                found = index < children.size() ? children.get(index) : null;
            } else {
                for (GuiEventListener child : children) {
                    if (child instanceof AbstractWidget widget && widget.getMessage().getString().equalsIgnoreCase(target)) {
                        found = child;
                        break;
                    }
                }
            }
            if (!(found instanceof AbstractWidget widget)) {
                return "No widget " + target;
            }
            return clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
        });
    }

    private String clickAt(double x, double y) {
        // Only a press with button 0 is sent and no mouseReleased follows, unlike a real click, so
        // a widget that acts on release never fires here.
        return screenOrNone(screen -> "clicked: " + screen.mouseClicked(x, y, 0));
    }

    private String type(String text) {
        return screenOrNone(screen -> {
            for (char c : text.toCharArray()) {
                // Each char goes only to charTyped; real typing also sends keyPressed and
                // keyReleased for each key.
                screen.charTyped(c, 0);
            }
            return "typed: " + text;
        });
    }

    private String key(int keyCode) {
        // Scancode and modifiers are 0 and no keyReleased follows, unlike a real key press.
        return screenOrNone(screen -> "key " + keyCode + ": " + screen.keyPressed(keyCode, 0, 0));
    }

    private String hold(String name) {
        for (KeyMapping key : minecraft.keyMappings) {
            if (key.getName().equals(name)) {
                minecraft.holdKey(key);
                return "holding " + name + " for one tick";
            }
        }
        return "No key mapping " + name;
    }

    private String select(int row) {
        if (!(minecraft.screen instanceof JoinMultiplayerScreen screen)) {
            return "Not on the server list";
        }
        List<ServerSelectionList.Entry> rows = screen.getServerSelectionList().children();
        if (row < 0 || row >= rows.size()) {
            return "No row " + row;
        }
        screen.getServerSelectionList().setSelected(rows.get(row));
        return "selected row " + row;
    }

    private String sendCommand(String command) {
        Connection connection = minecraft.getConnection();
        if (connection == null) {
            return "Not connected to a server";
        }
        connection.sendString(Connection.COMMAND, command);
        return "sent /" + command;
    }

    public String describeHud() {
        StringBuilder out = new StringBuilder("HUD:");
        for (GuiGraphics.Text text : minecraft.renderHud().texts()) {
            out.append("\n  | ").append(text.text());
        }
        out.append("\nChat:");
        for (String message : minecraft.chat) {
            out.append("\n  ").append(message);
        }
        return out.toString();
    }
}
