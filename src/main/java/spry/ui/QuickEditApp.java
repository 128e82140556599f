package spry.ui;

/** Its package names the settings node where the last chosen folder (SaveDirectory) is kept. */
public class QuickEditApp {
}
