/*
 * Runs a download manager screen drawn on a Panel. paint renders either a two-section list
 * (running tasks, then finished infos) or a detail view of one DownLoadInfo. keyPressed moves the
 * cursor, toggles the sections, opens a per-row popup menu and acts on tasks. The task list, the
 * info list and a URL-keyed map are static, so download code can call the static add/remove
 * methods, which then ask the last known panel to repaint. keyPressed records that panel, and the
 * TextBox command handlers later return the display to it through the single shared instance.
 */
package libo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public class DownLoadView implements CommandListener, ItemCommandListener
{
	private int width;
	private int height;
	/**
	 * Row index across the whole list: 0 is the tasks header, then one row per task when expanded,
	 * then the infos header, then one row per info when expanded.
	 */
	private int cursor = 0;
	private int rowHeight;

	private String leftLabel;
	private String headerText;
	/**
	 * Panel last passed to keyPressed, or taken from the display by showRenameBox; refreshes and
	 * returns from text boxes go to it.
	 */
	private static Panel currentPanel;

	private static final Vector infos = new Vector();
	private static final Vector tasks = new Vector();
	/**
	 * Keyed by URL across both lists, so adding an entry with an existing URL replaces the
	 * mapping, and removing either entry drops the key.
	 */
	private static final Hashtable infoMap = new Hashtable();

	private boolean tasksExpanded;
	private boolean infosExpanded;

	/**
	 * -1 while no popup is open; otherwise the row of menuItems being shown, chosen in keyPressed
	 * from the kind of row under the cursor.
	 */
	private int menuSection = -1;
	private int menuCursor = 0;
	private static Command backCommand = new Command("Назад", Command.EXIT, 1);
	static DownLoadView instance = new DownLoadView();
	private static DownLoad pendingRename;
	private int scrollOffset = 0;
	private DownLoadInfo selectedInfo;
	/**
	 * Which of the eight detail lines (0..7) is highlighted and copied by key -6.
	 */
	private int detailIndex;
	/**
	 * Row 0 serves the two section headers, row 1 a running task, row 2 a stopped task and row 3 a
	 * finished info; keyPressed acts on the position within the row, so entries must line up with
	 * its menuCursor switch.
	 */
	private String[][] menuItems = {{"Новые файлы", "Удалить все"}, {"Чтобы приостановить задачу", "Инфо о задаче", "Перезагрузить", "Удалить задачу", "Новые файлы"}, {"Перейти на скачать", "Инфо о задаче", "Перезагрузить", "Удалить задачу", "Новые файлы"}, {"Удаление файлов", "Инфо о задаче", "Перезагрузить", "Удалить задачу", "Новые файлы"}};

	static void addInfo(DownLoadInfo info)
	{
		infos.addElement(info);
		infoMap.put(info.url, info);
		refreshPanel();
	}

	private static void removeInfo(DownLoadInfo info)
	{
		infos.removeElement(info);
		infoMap.remove(info.url);
		refreshPanel();
	}

	static void addTask(DownLoad task)
	{
		tasks.addElement(task);
		infoMap.put(task.info.url, task.info);
		refreshPanel();
	}

	static void removeTask(DownLoad task)
	{
		tasks.removeElement(task);
		infoMap.remove(task.info.url);
		refreshPanel();
	}

	static Enumeration getInfoElements()
	{
		return infoMap.elements();
	}

	static void refreshPanel()
	{
		// Repaints only while the stored panel is on screen; changes made while another
		// displayable is shown appear at the next paint.
		if (currentPanel != null && currentPanel.isShown())
		{
			currentPanel.repaint();
		}
	}

	static void showRenameBox(DownLoad task)
	{
		// The task stays in pendingRename until the OK command in commandAction applies the new
		// name; if no panel is known yet, the current displayable is cast to Panel so there is a
		// screen to return to.
		pendingRename = task;
		TextBox box = new TextBox("Сохранить", task.info.fileName, 1024, TextField.ANY);
		box.setCommandListener(instance);
		box.addCommand(new Command("ОК", Command.OK, 0));
		if (currentPanel == null)
		{
			currentPanel = (Panel)MIDlet.display.getCurrent();
		}
		MIDlet.display.setCurrent(box);
	}

	public void commandAction(Command command, Displayable screen)
	{
		// The two boxes are told apart by title: the rename box is titled "Сохранить", and
		// anything else is handled as the address box.
		if (screen.getTitle().equals("Сохранить"))
		{
			String text = ((TextBox)screen).getString();
			// An empty name leaves the rename box on screen and pendingRename unchanged.
			if (text != null && text.length() > 0)
			{
				pendingRename.info.fileName = text;
				pendingRename.interrupt();
				pendingRename = null;
				MIDlet.display.setCurrent(currentPanel);
			}
		}
		else
		{
			if (command != backCommand)
			{
				String url = ((TextBox)screen).getString();
				if (url != null)
				{
					if (!url.startsWith("http"))
					{
						url = "http://".concat(url);
					}
					new DownLoad(url).start();
				}
			}
			MIDlet.display.setCurrent(currentPanel);
		}
	}

	public void commandAction(Command command, Item item)
	{
		// Item commands copy the field's text into the cut list and insert it at the top of
		// TextBox.list.
		String text = ((TextField)item).getString();
		MIDlet.addCutEntry(text);
		TextBox.list.insert(0, text, null);
	}

	private void showInfo(DownLoadInfo info)
	{
		headerText = "Инфо о задаче";
		selectedInfo = info;
		leftLabel = "Копировать";
		detailIndex = 0;
	}

	private void showAddressInput()
	{
		// Closes the popup before switching to the address box, whose commands come back to this
		// view's commandAction.
		menuSection = -1;
		TextBox box = new TextBox("Ввод адреса", "", 1024, TextField.ANY);
		box.setCommandListener(this);
		box.addCommand(backCommand);
		box.addCommand(new Command("Загрузить", Command.SCREEN, 1));
		MIDlet.display.setCurrent(box);
	}

	final void setSize(int w, int h)
	{
		// Must run before paint, since rowHeight (font height plus 4 pixels) drives every layout
		// step.
		width = w;
		height = h;
		rowHeight = Panel.font.getHeight() + 4;
		leftLabel = "Меню";
		headerText = "Загрузчик";
	}

	private void drawRow(Graphics g, int y, int bgColor, String text)
	{
		g.setColor(bgColor);
		// The post-increment fills from y but draws the text one pixel lower.
		g.fillRect(1, y++, width - 2, rowHeight - 1);
		g.setColor(0);
		g.drawString(text, 3, y, Graphics.TOP | Graphics.LEFT);
	}

	private int drawWrappedRow(Graphics g, int y, int index, String text)
	{
		// Returns the y after the text. Text wider than the view is drawn character by character,
		// dropping rowHeight-1 pixels and refilling the background each time the next character
		// would pass the right edge.
		int bgColor = detailIndex == index ? 14527146 : 11197866;
		if (Panel.font.stringWidth(text) < width - 3)
		{
			g.setColor(bgColor);
			g.fillRect(1, y, width - 2, rowHeight - 1);
			g.setColor(0);
			g.drawString(text, 3, y + 1, Graphics.TOP | Graphics.LEFT);
			return y + rowHeight;
		}
		int x = 3;
		int i = 0;
		while (i < text.length())
		{
			g.setColor(bgColor);
			g.fillRect(1, y, width - 2, rowHeight - 1);
			g.setColor(0);
			while (i < text.length())
			{
				char ch = text.charAt(i);
				int chWidth = Panel.font.charWidth(ch);
				if (x + chWidth > width)
				{
					y += rowHeight - 1;
					x = 3;
					break;
				}
				g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
				x += chWidth;
				i++;
			}
		}
		return y + rowHeight;
	}

	protected void paint(Graphics g)
	{
		// Two rows are reserved for the header and footer bars; with height 320 and rowHeight 20,
		// 14 list rows fit.
		int visibleRows = height / rowHeight - 2;
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setFont(Panel.font);
		// The list scrolls only once the cursor reaches the visible row count. With 14 visible
		// rows, cursor 14 and 20 rows in all, fewer than 14 remain, so the offset is (14-20)*20 =
		// -120; otherwise it is -cursor*rowHeight. The detail view never scrolls.
		if (selectedInfo == null && cursor >= visibleRows)
		{
			if (getRowCount() - cursor < visibleRows)
			{
				scrollOffset = (visibleRows - getRowCount()) * rowHeight;
			}
			else
			{
				scrollOffset = -cursor * rowHeight;
			}
		}
		else
		{
			scrollOffset = 0;
		}
		int bottomLimit = height - rowHeight - scrollOffset;
		int y;
		g.translate(0, scrollOffset);
		drawList:
		if (selectedInfo != null)
		{
			y = 1;
			// The first detail line starts one row down, below the header bar.
			y = drawWrappedRow(g, y + rowHeight, 0, new StringBuffer().append("Название файла：").append(selectedInfo.fileName).toString());
			y = drawWrappedRow(g, y, 1, new StringBuffer().append("Скачать：").append(selectedInfo.url).toString());
			y = drawWrappedRow(g, y, 2, new StringBuffer().append("Сохранить путь：").append(selectedInfo.folder).toString());
			y = drawWrappedRow(g, y, 3, new StringBuffer().append("Размер файла：").append(selectedInfo.totalSize > 0 ? new StringBuffer().append(selectedInfo.totalSize).toString() : "Неизвестно").toString());
			y = drawWrappedRow(g, y, 4, new StringBuffer().append("Скачаны  ：").append(new StringBuffer().append(selectedInfo.downloadedSize).toString()).toString());
			y = drawWrappedRow(g, y, 5, new StringBuffer().append("HTTP：").append(selectedInfo.resumable ? "" : "Нет").append("Поддержка").toString());
			y = drawWrappedRow(g, y, 6, new StringBuffer().append("Статус：").append(selectedInfo.message).toString());
			y = drawWrappedRow(g, y, 7, new StringBuffer().append("Полный：").append(selectedInfo.finished).toString());
		}
		else
		{
			y = 1 + rowHeight;
			drawRow(g, y, cursor == 0 ? 14527146 : 11197866, new StringBuffer().append("Загрузка(").append(tasks.size()).append(")").toString());
			if (tasksExpanded)
			{
				y += rowHeight;
				for (int i = 0; i < tasks.size(); i++)
				{
					DownLoad task = (DownLoad)tasks.elementAt(i);
					boolean selected = cursor == i + 1;
					// A task row's height depends on selection, so y advances from the value that
					// drawDownloadItem returns.
					y = drawDownloadItem(g, y, task, selected) + rowHeight - 1;
					// past the visible area: nothing else of the list is drawn
					if (y > bottomLimit)
					{
						break drawList;
					}
				}
				// Undoes the last advance so that the shared y += rowHeight places the infos
				// header right after the last task.
				y -= rowHeight;
			}
			// Index of the infos header; the post-increment below leaves index at the first info
			// row.
			int index = tasksExpanded ? 1 + tasks.size() : 1;
			y += rowHeight;
			drawRow(g, y, cursor == index++ ? 14527146 : 11197866, new StringBuffer().append("Скачаны(").append(infos.size()).append(")").toString());
			if (infosExpanded)
			{
				for (int i = 0; i < infos.size(); i++)
				{
					DownLoadInfo info = (DownLoadInfo)infos.elementAt(i);
					y += rowHeight;
					g.setColor(cursor == index + i ? 14527146 : 10066397);
					g.fillRect(1, y, width - 2, rowHeight - 1);
					g.setColor(0);
					g.drawString(info.fileName == null ? "Неизвестно" : info.fileName, 2, y + 1, Graphics.TOP | Graphics.LEFT);
					g.drawString(String.valueOf(info.totalSize), width - 1, y + 1, Graphics.TOP | Graphics.RIGHT);
					if (y > bottomLimit)
					{
						break;
					}
				}
			}
		}
		// The popup and bars that follow use screen coordinates, so they stay fixed while the list
		// scrolls.
		g.translate(0, -scrollOffset);
		if (menuSection >= 0)
		{
			int menuWidth = Panel.font.stringWidth("Инфо о задаче") + 4;
			int menuItemCount = menuItems[menuSection].length;
			// Places the popup just above the footer bar; with height 320, rowHeight 20 and five
			// items, menuTop is 320-20-3-90-1 = 206.
			int menuTop = height - rowHeight - 3 - (rowHeight - 2) * menuItemCount - 1;
			g.setColor(16777215);
			g.drawRect(0, menuTop, menuWidth, 3 + (rowHeight - 2) * menuItemCount);
			g.setColor(16514047);
			g.fillRect(1, menuTop + 1, menuWidth - 1, 2 + (rowHeight - 2) * menuItemCount);
			g.setColor(0);
			for (int i = 0; i < menuItemCount; i++)
			{
				g.drawString(menuItems[menuSection][i], 2, menuTop + 2 + (rowHeight - 2) * i, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0);
			// The selected entry is redrawn in inverted colors over a filled bar.
			g.fillRect(1, menuTop + 1 + (rowHeight - 2) * menuCursor, menuWidth - 1, rowHeight - 1);
			g.setColor(16514047);
			g.drawString(menuItems[menuSection][menuCursor], 2, menuTop + 2 + (rowHeight - 2) * menuCursor, Graphics.TOP | Graphics.LEFT);
		}
		// Each bar line adds gradientStep to all three color channels. rowHeight 20 gives a step
		// of 9, and 21 lines reach 189 per channel, staying below 256 so nothing carries into the
		// next channel.
		int grad = 170 / rowHeight + 1;
		int gradientStep = grad | (grad << 8) | (grad << 16);
		int color = 0;
		// The header is filled from its bottom line upward, so it lightens toward the top; the
		// footer is filled top down and lightens toward the bottom.
		for (int i = rowHeight; i >= 0; i--)
		{
			g.setColor(color += gradientStep);
			g.drawLine(0, i, width, i);
		}
		color = 0;
		int bottomY = height - rowHeight;
		for (int i = bottomY; i <= height; i++)
		{
			g.setColor(color += gradientStep);
			g.drawLine(0, i, width, i);
		}
		g.setColor(16513843);
		g.drawString(headerText, width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(leftLabel, 2, bottomY + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Назад", width - 2, bottomY + 2, Graphics.TOP | Graphics.RIGHT);
	}

	// returns the y of the item's last text line
	private int drawDownloadItem(Graphics g, int y, DownLoad task, boolean selected)
	{
		DownLoadInfo info = task.info;
		int progressWidth = 0;
		// With width 240, 500 of 1000 bytes gives 238*500/1000 = 119 pixels, and the long cast
		// keeps the product from overflowing int. An unknown total shows a half bar once any bytes
		// have arrived.
		if (info.downloadedSize != 0)
		{
			if (info.totalSize > 0)
			{
				progressWidth = (int)((long)(width - 2) * info.downloadedSize / info.totalSize);
			}
			else
			{
				progressWidth = width / 2 - 1;
			}
		}
		String fileName = info.fileName == null ? "Неизвестно" : info.fileName;
		long speed = task.speed;
		String speedStr;
		if (speed < 1024)
		{
			speedStr = new StringBuffer().append(speed).append(" б").toString();
		}
		else if (speed < 5242880)
		{
			// Keeps at most two digits after the point, so 2560 bytes/s gives "2.5 кб".
			String str = String.valueOf(speed / 1024.0);
			speedStr = str.substring(0, Math.min(str.indexOf(".") + 3, str.length())).concat(" кб");
		}
		else
		{
			String str = String.valueOf(speed / 1024.0);
			speedStr = str.substring(0, Math.min(str.indexOf(".") + 3, str.length())).concat(" Мб");
		}
		speedStr = new StringBuffer().append(speedStr).append("/s").toString();
		// A selected task gets a double-height row whose second line shows downloaded/total bytes.
		if (selected)
		{
			g.setColor(14527146);
			g.fillRect(1, y, width - 2, (rowHeight << 1) - 1);
			g.setColor(11184861);
			g.fillRect(1, y++, progressWidth, (rowHeight << 1) - 1);
		}
		else
		{
			g.setColor(11184810);
			g.fillRect(1, y, width - 2, rowHeight - 1);
			g.setColor(15654314);
			g.fillRect(1, y++, progressWidth, rowHeight - 1);
		}
		g.setColor(0);
		g.drawString(speedStr, width - 1, y, Graphics.TOP | Graphics.RIGHT);
		// When the name and speed do not both fit, the name is right-aligned against the speed
		// text so its end stays visible.
		if (Panel.font.stringWidth(speedStr) + Panel.font.stringWidth(fileName) < width - 4)
		{
			g.drawString(fileName, 2, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawString(fileName, width - 2 - Panel.font.stringWidth(speedStr), y, Graphics.TOP | Graphics.RIGHT);
		}
		if (selected)
		{
			y += rowHeight;
			g.drawString(new StringBuffer().append(info.downloadedSize).append("/").append(info.totalSize).toString(), width / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
		return y;
	}

	// number of list rows: the two section headers plus the expanded entries
	public int getRowCount()
	{
		// With three tasks and two infos, both expanded, this gives 7.
		return 2 + (tasksExpanded ? tasks.size() : 0) + (infosExpanded ? infos.size() : 0);
	}

	protected void keyPressed(int keyCode, Panel panel)
	{
		currentPanel = panel;
		// Detail view takes priority over the popup, and the popup over list navigation; every
		// path ends with a repaint.
		if (selectedInfo == null)
		{
			if (menuSection < 0)
			{
				switch (keyCode)
				{
					case -7:
						panel.inLoaderView = false;
						break;
					case -6:
						// Either header row opens menu 0; a task row picks menu 1 or 2 by whether
						// the task is running, and any other row is an info.
						if (cursor == 0 || cursor == (tasksExpanded ? 1 + tasks.size() : 1))
						{
							menuSection = 0;
						}
						else if (tasksExpanded && cursor <= tasks.size())
						{
							menuSection = selectedTask().running ? 1 : 2;
						}
						else
						{
							menuSection = 3;
						}
						menuCursor = 0;
						leftLabel = "Выберите";
						break;
					case -5:
						if (cursor == 0)
						{
							tasksExpanded = !tasksExpanded;
						}
						else if (cursor == (tasksExpanded ? 1 + tasks.size() : 1))
						{
							infosExpanded = !infosExpanded;
						}
						else if (tasksExpanded && cursor <= tasks.size())
						{
							showInfo(selectedTask().info);
						}
						else
						{
							showInfo(selectedInfoItem());
						}
						break;
					case -4:
						// Keys -4 and -3 jump four rows and stop at the ends, while -2 and -1 move
						// one row and wrap around.
						cursor += 4;
						if (cursor > getRowCount() - 1)
						{
							cursor = getRowCount() - 1;
						}
						break;
					case -3:
						cursor -= 4;
						if (cursor < 0)
						{
							cursor = 0;
						}
						break;
					case -2:
						cursor++;
						if (cursor > getRowCount() - 1)
						{
							cursor = 0;
						}
						break;
					case -1:
						cursor--;
						if (cursor < 0)
						{
							cursor = getRowCount() - 1;
						}
						break;
				}
			}
			else
			{
				// Any key in the popup restores the "Меню" label; showInfo may replace it again
				// below.
				leftLabel = "Меню";
				switch (keyCode)
				{
					case -7:
						menuSection = -1;
						break;
					case -6:
					case -5:
						switch (menuCursor)
						{
							case 0:
								switch (menuSection)
								{
									case 0:
										showAddressInput();
										break;
									case 1:
										selectedTask().running = false;
										break;
									case 2:
										DownLoad paused = selectedTask();
										if (!paused.isAlive())
										{
											// A stopped task whose thread is not alive is started;
											// a live one has running set again and is interrupted.
											paused.start();
										}
										else
										{
											paused.running = true;
											paused.interrupt();
										}
										break;
									case 3:
										DownLoad.deleteFile(selectedInfoItem());
										break;
								}
								break;
							case 1:
								if (menuSection == 0)
								{
									if (cursor == 0)
									{
										// On the tasks header every task is cancelled; on the
										// infos header every info is removed, iterating from the
										// end because removeInfo shrinks infos.
										for (int i = tasks.size() - 1; i >= 0; i--)
										{
											DownLoad task = (DownLoad)tasks.elementAt(i);
											task.cancel();
										}
									}
									else
									{
										for (int i = infos.size() - 1; i >= 0; i--)
										{
											DownLoadInfo info = (DownLoadInfo)infos.elementAt(i);
											removeInfo(info);
										}
									}
								}
								else if (menuSection == 3)
								{
									showInfo(selectedInfoItem());
								}
								else
								{
									showInfo(selectedTask().info);
								}
								break;
							case 2:
								// Retrying a finished item deletes its file, drops its entry and
								// starts a new download of the same URL; for a task only the
								// cancel and restart flags are set.
								if (menuSection == 3)
								{
									DownLoadInfo info = selectedInfoItem();
									DownLoad.deleteFile(info);
									removeInfo(info);
									new DownLoad(info.url).start();
								}
								else
								{
									DownLoad task = selectedTask();
									task.cancelled = true;
									task.restartRequested = true;
								}
								break;
							case 3:
								if (menuSection == 3)
								{
									DownLoadInfo info = selectedInfoItem();
									removeInfo(info);
									MIDlet.saveDownloads();
								}
								else
								{
									DownLoad task = selectedTask();
									task.cancel();
								}
								break;
							case 4:
								showAddressInput();
								break;
						}
						// Every action closes the popup.
						menuSection = -1;
						break;
					case -2:
						menuCursor++;
						if (menuCursor >= menuItems[menuSection].length)
						{
							menuCursor = 0;
						}
						break;
					case -1:
						menuCursor--;
						if (menuCursor < 0)
						{
							menuCursor = menuItems[menuSection].length - 1;
						}
						break;
				}
			}
		}
		else
		{
			switch (keyCode)
			{
				case -7:
					leftLabel = "Меню";
					selectedInfo = null;
					break;
				case -6:
					// Key -6 builds the highlighted field's text the same way paint shows it and
					// copies it into the cut list.
					String text;
					switch (detailIndex)
					{
						case 0:
							text = selectedInfo.fileName;
							break;
						case 1:
							text = selectedInfo.url;
							break;
						case 2:
							text = selectedInfo.folder;
							break;
						case 3:
							text = selectedInfo.totalSize > 0 ? String.valueOf(selectedInfo.totalSize) : "Неизвестно";
							break;
						case 4:
							text = String.valueOf(selectedInfo.downloadedSize);
							break;
						case 5:
							text = new StringBuffer().append(selectedInfo.resumable ? "" : "Нет").append("Поддержка").toString();
							break;
						case 6:
							text = selectedInfo.message;
							break;
						case 7:
							text = new StringBuffer().append("Полный：").append(selectedInfo.finished).toString();
							break;
						default:
							text = "";
							break;
					}
					MIDlet.addCutEntry(text);
					TextBox.list.insert(0, text, null);
					break;
				case -2:
					// Wraps through 0..7 to match the eight detail lines drawn in paint.
					detailIndex++;
					if (detailIndex > 7)
					{
						detailIndex = 0;
					}
					break;
				case -1:
					detailIndex--;
					if (detailIndex < 0)
					{
						detailIndex = 7;
					}
					break;
			}
		}
		panel.repaint();
	}

	private DownLoad selectedTask()
	{
		// Tasks start at cursor 1, so cursor 3 maps to tasks[2]; this holds only while tasks are
		// expanded and the cursor is on a task row.
		return (DownLoad)tasks.elementAt(cursor - 1);
	}

	private DownLoadInfo selectedInfoItem()
	{
		// Subtracts both headers and any expanded tasks: with 3 tasks expanded, cursor 5 maps to
		// infos[0].
		return (DownLoadInfo)infos.elementAt(cursor - 2 - (tasksExpanded ? tasks.size() : 0));
	}
}
