/*
 * Shows a help document, read from a UTF-16 resource into a HelpNode tree, as either a selectable
 * list of child titles or a wrapped, scrollable text page. loadNode makes a node current and
 * refills the parallel row arrays for it. handleKey moves the cursor or the scroll position, walks
 * down or up the tree, and returns the redraw flags it has gathered. paint then draws the page
 * from those rows. The font, hidden classes and insert texts are static, so every instance shares
 * them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class HelpPageView {
	/* ページサイズ */
	private int width, height;

	/**
	 * Assigned by each constructor call, so all instances draw and measure with the most recently
	 * passed font.
	 */
	private static Font font;

	private int pageLines;
	private int lineHeight;
	private int textContentWidth;
	private int contentWidth;
	private int indentWidth;
	/**
	 * One row less than pageLines, because the title bar takes the top row.
	 */
	private int visibleRows;
	/**
	 * Largest allowed topIndex, computed by loadNode.
	 */
	private int scrollRange;

	private HelpNode rootNode;
	private HelpNode currentNode;
	private HelpNode selectedNode;
	private int mode;
	private String title;
	/**
	 * Row arrays start with 128 entries; growRows doubles them as a text page fills them.
	 */
	private String[] itemTexts = new String[128];
	/**
	 * Number of valid rows; the item arrays are parallel, so index r of each describes row r.
	 */
	private int itemCount;
	/**
	 * In list mode, maps a row to its child index in currentNode, so hidden children leave no gap
	 * in the rows.
	 */
	private int[] itemNodeIndexes = new int[128];
	private int[] itemColors = new int[128];
	private int[] itemOffsets = new int[128];
	/**
	 * Null for text rows, the imageblock node for a block's first row, and blankElement for the
	 * rows the block covers below it.
	 */
	private HelpNode[] itemElements = new HelpNode[128];

	/**
	 * Marker that is compared by identity, never by content.
	 */
	private static HelpNode blankElement;

	private int topIndex;
	private int selectedIndex;
	
	private static String[] hiddenClasses;
	
	private static String[] insertNames;
	private static String[] insertTexts;

	/**
	 * Bits gathered by loadNode and the key handling; handleKey returns them and then clears them.
	 */
	private int dirtyFlags;

	public int scrollable;
	public int scrollStep;

	/**
	 * Example: a font height of 11 gives lineHeight 12, a height of 120 gives pageLines 10, and a
	 * width of 100 gives contentWidth 95 and textContentWidth 92, leaving 5 pixels on the right
	 * for the scrollbar.
	 */
	HelpPageView(String uri, Font font, int inWidth, int inHeight) {
		this.font = font;
		this.rootNode = new HelpNode(readResource(uri));

		hiddenClasses = null;

		blankElement = new HelpNode("<brfor />");

		/* 各種寸法の計算 */
		width = inWidth;
		height = inHeight;
		// The extra pixel separates rows; paintList's highlight bar is lineHeight - 1 high.
		lineHeight = this.font.getHeight() + 1;
		pageLines = height / lineHeight;
		indentWidth = this.font.stringWidth("MM");
		contentWidth = width - 5;
		textContentWidth = contentWidth - 3;

		dirtyFlags = 0;
	}

	/**
	 * Sets the texts that <inserttxet name=...> lays out: texts[i] stands for names[i].
	 */
	public static final void setInsertTexts(String[] names, String[] texts) {
		insertNames = names;
		insertTexts = texts;
	}

	public final void open() {
		// With no node to return to, the list cursor starts on the first visible child.
		selectedNode = null;

		loadNode(rootNode);
	}

	private void loadNode(HelpNode node) {
		/* 現在の階層を設定 */
		currentNode = node;

		/* 項目数とカーソルを初期化 */
		itemCount = 0;
		topIndex = selectedIndex = 0;

		/* 階層が無ければフラグを立てて終了 */
		if (currentNode == null) {
			// Reached when the parent of the root is loaded; the flag reaches the caller through
			// handleKey's return value.
			dirtyFlags |= 0x40000000;
			return;
		}

		/* タイトル設定 */
		String type = currentNode.tagName;
		title = currentNode.getAttribute("title");

		/* 表示行数を設定し、再描画フラグを立てる */
		visibleRows = pageLines - 1;
		dirtyFlags |= 1;
		dirtyFlags |= 2;

		if (type.equals("list")) {
			/* リストの動作を設定 */
			mode = 0;

			/* リスト項目を収集 */
			collectItems(currentNode, 0);

			/* 移動先の索引を設定 */
			int i, n;

			n = 0;

			// handleKey stores the node being left in selectedNode, so after moving up, the cursor
			// lands on the entry just left. If that child is hidden, no row matches n and the
			// cursor stays on row 0.
			if (selectedNode != null && currentNode == selectedNode.parent) {
				for (i = 0; i < currentNode.children.length; ++i) {
					if (selectedNode == currentNode.children[i]) break;
				}
				if (i != currentNode.children.length) n = i;
			}

			for (i = 0; i < itemCount; ++i) {
				if (itemNodeIndexes[i] == n) {
					selectedIndex = i;
					// Keeps the selection one row above the bottom. With visibleRows 9 and
					// selectedIndex 12, topIndex becomes 5, which shows rows 5–13 with row 12
					// second to last.
					if (visibleRows - 1 <= selectedIndex) {
						topIndex = selectedIndex - visibleRows + 2;
					}
					break;
				}
			}

			scrollable = 0;
			scrollStep = 2;
		} else if (type.equals("text")) {
			/* 表示動作を設定 */
			mode = 1;

			/* テキスト項目を作成 */
			layoutText(currentNode);

			scrollable = 1;
			scrollStep = 2;
		}

		/* スクロールの可能範囲を計算 */
		scrollRange = itemCount - visibleRows + 1;
		if (scrollRange <= 0) scrollRange = 0;
	}

	private void collectItems(HelpNode node, int depth) {
		/* リスト項目を取得 */
		int i, j;

		// j counts only the rows kept, while i walks all children.
		j = 0;

		for (i = 0; i < node.children.length; ++i) {
			if (hiddenClasses != null) {
				int k;
				boolean cHidden;

				cHidden = false;

				for (k = 0; k < hiddenClasses.length; ++k) {
					if (hiddenClasses[k].compareTo(node.children[i].getAttribute("class")) == 0) {
						cHidden = true;
						break;
					}
				}

				if (cHidden) continue;
			}

			itemTexts[j] = node.children[i].getAttribute("title");
			itemNodeIndexes[j] = i;
			++j;
		}

		itemCount = j;
	}

	private void layoutText(HelpNode node) {
		int i;

		// Blanking every slot lets br and image rows, which never write itemTexts, draw as empty
		// and clears leftovers from the previous page.
		for (i = 0; i < itemTexts.length; ++i) itemTexts[i] = "";
		itemCount = 0;

		/* テキスト項目を作成 */
		for (i = 0; i < node.children.length; ++i) {
			// Top-level content starts left-aligned at offset 2 with the full text width.
			layoutNode(node.children[i], 0x4dffe9, 2, 0, textContentWidth);
		}
	}

	/**
	 * Appends rows for node depth-first; color, offset, align and width are inherited from
	 * enclosing divs.
	 */
	private void layoutNode(HelpNode node, int color, int offset, int align, int width) {
		String cText;
		String[] texts;

		if (node.kind == 2) {
			cText = node.getText();

			// A string with n newlines splits into at most n + 1 pieces, and n never exceeds its
			// length.
			texts = new String[cText.length() + 1];

			int st, ed;
			int i, j;

			i = st = 0;
			// Each source line is trimmed and wrapped on its own.
			while ((ed = cText.indexOf('\n', st)) >= 0) {
				texts[i] = cText.substring(st, ed).trim();
				++i;
				st = ed + 1;
			}
			texts[i] = cText.substring(st).trim();
			++i;

			for (j = 0; j < i; ++j) {
				String[] wrappedLines = wrapText(texts[j], width);

				int l;

				for (l = 0; l < wrappedLines.length; ++l) {
					itemTexts[itemCount] = wrappedLines[l];
					itemColors[itemCount] = color;

					if (align == 0) {
						itemOffsets[itemCount] = offset;
					} else {
						// Align 1 puts all spare width before the text and 2 splits it evenly; the
						// indent offset is not added. Example: width 92 and text width 40 give 52
						// for right and 26 for center.
						itemOffsets[itemCount] = (width - font.stringWidth(itemTexts[itemCount])) / align;
					}

					itemElements[itemCount] = null;

					++itemCount;
					growRows();
				}
			}

			return;
		}

		cText = node.getAttribute("class");

		// A hidden class skips the node together with its whole subtree.
		if (hiddenClasses != null && cText != null) {
			int k;

			for (k = 0; k < hiddenClasses.length; ++k) {
				if (hiddenClasses[k].compareTo(cText) == 0) return;
			}
		}

		if (node.tagName.compareTo("br") == 0) {
			itemElements[itemCount] = null;
			++itemCount;
			growRows();
		} else if (node.tagName.compareTo("div") == 0) {
			int tColor = color;
			int tOffset = offset;
			int tWidth = width;
			int tAlign = align;

			itemElements[itemCount] = null;

			int n = node.getIntAttribute("color");
			if (n != -1) tColor = n;

			// -1 counts as absent. An indent shifts the start and narrows the wrap width by the
			// same amount, so the right edge stays put.
			n = node.getIntAttribute("indent");
			if (n != -1) {
				tOffset = offset + n;
				tWidth = width - n;
			}

			cText = node.getAttribute("align");
			cText = cText.toLowerCase();

			if (cText.length() != 0) {
				if (cText.compareTo("left") == 0) tAlign = 0;
				if (cText.compareTo("right") == 0) tAlign = 1;
				if (cText.compareTo("center") == 0) tAlign = 2;
			}

			int i;

			for (i = 0; i < node.children.length; ++i) {
				layoutNode(node.children[i], tColor, tOffset, tAlign, tWidth);
			}
		} else if (node.tagName.compareTo("imageblock") == 0) {
			cText = node.getAttribute("height");
			if (cText.length() == 0) return;

			// Example: height 30 with lineHeight 12 adds the first row, then blank rows while 12·i
			// < 30 (i = 1, 2), for three rows in all.
			int blockHeight = Integer.parseInt(cText, 10);
			int i;

			itemTexts[itemCount] = "";
			itemElements[itemCount] = node;
			++itemCount;
			growRows();

			i = 1;

			while (lineHeight * i < blockHeight) {
				itemTexts[itemCount] = "";
				itemElements[itemCount] = blankElement;
				++itemCount;
				growRows();
				++i;
			}
		} else if (node.tagName.compareTo("inserttxet") == 0) {
			cText = node.getAttribute("name");
			if (cText.length() == 0) return;

			int i;

			// The first matching name wins, and its text is parsed and laid out with the inherited
			// style; an unknown name adds nothing.
			for (i = 0; i < insertNames.length; ++i) {
				if (insertNames[i].compareTo(cText) == 0) {
					HelpNode insertNode = new HelpNode(insertTexts[i]);
					layoutNode(insertNode, color, offset, align, width);
					return;
				}
			}
		}
	}

	/**
	 * Doubles the row arrays once itemCount reaches their length; new text rows start empty.
	 */
	private void growRows() {
		// Called after each increment, so the next write index is always inside the arrays; 128
		// slots grow to 256.
		if (itemCount < itemTexts.length) return;

		String[] texts = new String[itemCount * 2];
		int[] nodeIndexes = new int[itemCount * 2];
		int[] colors = new int[itemCount * 2];
		int[] offsets = new int[itemCount * 2];
		HelpNode[] elements = new HelpNode[itemCount * 2];
		int i;

		for (i = itemCount; i < texts.length; ++i) texts[i] = "";
		System.arraycopy(itemTexts, 0, texts, 0, itemCount);
		System.arraycopy(itemNodeIndexes, 0, nodeIndexes, 0, itemCount);
		System.arraycopy(itemColors, 0, colors, 0, itemCount);
		System.arraycopy(itemOffsets, 0, offsets, 0, itemCount);
		System.arraycopy(itemElements, 0, elements, 0, itemCount);
		itemTexts = texts;
		itemNodeIndexes = nodeIndexes;
		itemColors = colors;
		itemOffsets = offsets;
		itemElements = elements;
	}

	public final int handleKey(int currentInput, int appInput) {
		if (mode == 0) {
			if ((currentInput & 4) != 0) {
				/* 上 */
				--selectedIndex;
				if (topIndex > selectedIndex) {
					topIndex = selectedIndex;
				}
				if (selectedIndex < 0) {
					// Moving up past the first row wraps to the last row and scrolls fully down.
					selectedIndex = itemCount - 1;
					topIndex = scrollRange;
				}
				dirtyFlags |= 1;
			}

			if ((currentInput & 8) != 0) {
				/* 下 */
				++selectedIndex;
				// Moving down keeps one row of margin like loadNode does, and passing the end
				// wraps to the top.
				if (topIndex + visibleRows - 1 <= selectedIndex) {
					topIndex = selectedIndex - visibleRows + 2;
				}
				if (selectedIndex >= itemCount) {
					selectedIndex = 0;
					topIndex = 0;
				}
				dirtyFlags |= 1;
			}

			if ((appInput & 0x61) != 0) {
				selectedNode = currentNode;

				// Any bit of 0x61 opens the child behind the selected row.
				loadNode(currentNode.children[itemNodeIndexes[selectedIndex]]);
			}
			if ((appInput & 0x12) != 0) {
				selectedNode = currentNode;
				// Any bit of 0x12 moves up a level; selectedNode lets the list put the cursor back
				// on this node.
				loadNode(currentNode.parent);
			}
		} else if (mode == 1) {
			if ((currentInput & 4) != 0) {
				if (topIndex != 0) {
					// Text pages scroll by a third of the visible rows, clamped to 0..scrollRange;
					// 9 visible rows scroll 3 per press.
					topIndex -= visibleRows / 3;
					if (topIndex < 0) topIndex = 0;
					dirtyFlags |= 1;
				}
			}
			if ((currentInput & 8) != 0) {
				if (topIndex < scrollRange) {
					topIndex += visibleRows / 3;
					if (topIndex > scrollRange) topIndex = scrollRange;
					dirtyFlags |= 1;
				}
			}

			if ((appInput & 0x12) != 0) {
				selectedNode = currentNode;
				loadNode(currentNode.parent);
			}
		}

		// Flags set by loadNode during this call are returned as well.
		currentInput = dirtyFlags;
		dirtyFlags = 0;

		return currentInput;
	}

	/**
	 * Fills lines greedily with space-separated words, each keeping its trailing space. A word
	 * wider than contentWidth is split by characters across rows of its own.
	 */
	private String[] wrapText(String text, int contentWidth) {
		String cTexts[] = new String[text.length() + 1];
		String nextPart = null;
		String line = "";
		boolean continueFlag = true;

		int st, ed;
		int l;

		l = st = 0;
		while (continueFlag) {
			if ((ed = text.indexOf(' ', st)) >= 0) {
				nextPart = text.substring(st, ed + 1);
			} else {
				nextPart = text.substring(st);
				continueFlag = false;
			}
			// Without a space ed is -1, but continueFlag already ends the loop.
			st = ed + 1;

			if (font.stringWidth(line + nextPart) <= contentWidth) {
				line += nextPart;
			} else {
				if (line != "") {
					cTexts[l] = line;
					++l;
					line = nextPart;
				}

				if (font.stringWidth(nextPart) > contentWidth) {
					line = "";

					// Estimates where to start searching: a word 250 pixels wide with contentWidth
					// 92 needs 3 lines, so a 30-character word is searched from character 10.
					int requiredLines = font.stringWidth(nextPart) / contentWidth + 1;
					int location = nextPart.length() / requiredLines;

					while (nextPart.length() > 0) {
						int i;

						for (i = location; i < nextPart.length(); ++i) {
							if (font.stringWidth(nextPart.substring(0, i + 1)) <= contentWidth) {
								continue;
							}

							/* 句読点は行頭に来ないよう前の行に回す */
							String punctuation = "\u3001\u3002\uff0e\uff0c\uff64\uff61.,";

							// If the first character that overflows is punctuation, the cut moves
							// one character earlier. The character before the punctuation then
							// moves down with it, so the next row never starts with punctuation.
							if (punctuation.indexOf(nextPart.charAt(i)) >= 0) --i;

							cTexts[l] = nextPart.substring(0, i);
							++l;

							nextPart = nextPart.substring(i);
							break;
						}

						// The rest of the word fits, so it becomes the final row.
						if (i >= nextPart.length() && i > 0) {
							cTexts[l] = nextPart;
							++l;

							break;
						}
					}
				}
			}
		}

		if (line != "") {
			cTexts[l] = line;
			++l;
		}

		// Copies the rows into an array of the exact count.
		String lines[] = new String[l];
		int i;
		for (i = 0; i < l; ++i) {
			lines[i] = cTexts[i];
		}

		return lines;
	}

	/**
	 * The first two bytes are always consumed as a byte-order mark. FF FE selects little-endian,
	 * and anything else is read as big-endian. Carriage returns are dropped so that only '\n'
	 * separates lines for layoutNode. Any exception makes the result null.
	 */
	private String readResource(String resPath) {
		String outStr = null;
 		StringBuffer cStr = new StringBuffer();

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(resPath));

			int b1 = dis.read();
			int b2 = dis.read();

			boolean bigEndian = true;
			if (b1 == 0xff && b2 == 0xfe) bigEndian = false;

			int v;
			while ((v = dis.read()) >= 0) {
				int v2 = dis.read();

				if (bigEndian) {
					if ((char) (((v & 0xff) << 8) | (v2 & 0xff)) != '\r') {
						cStr.append((char) (((v & 0xff) << 8) | (v2 & 0xff)));
					}
				} else {
					if ((char) (((v2 & 0xff) << 8) | (v & 0xff)) != '\r') {
						cStr.append((char) (((v2 & 0xff) << 8) | (v & 0xff)));
					}
				}
			}

			dis.close();
			dis = null;

			outStr = cStr.toString();
		} catch (Exception e) {
			try {
				if (dis != null) dis.close();
			} catch (Exception e2) {
			}
		}

		System.gc();

		return outStr;
	}

	public final void paint(Graphics gObj, int x, int y) {
		gObj.setColor(0x000000);
		gObj.fillRect(0, 0, width, height);

		// The body is drawn before the title bar, then the scrollbar in the 5-pixel strip right of
		// the content.
		paintBody(gObj, 0, lineHeight);
		paintTitle(gObj, 0, 0);
		paintScrollbar(gObj, contentWidth, lineHeight);
	}

	public final void paintTitle(Graphics gObj, int x, int y) {
		gObj.setColor(0x009900);
		gObj.fillRect(x, y, width, lineHeight);

		gObj.setColor(0x4dffe9);

		/* タイトル描画 */
		gObj.drawString(title, 1, 0, Graphics.LEFT | Graphics.TOP);
	}

	public final void paintBody(Graphics gObj, int x, int y) {
		/* 背景塗りつぶし */
		gObj.setColor(0x333333);
		gObj.fillRect(x, y, contentWidth, height - lineHeight);

		if (mode == 0) {
			paintList(gObj, x, y + 1);
		} else if (mode == 1) {
			paintText(gObj, x, y + 1);
		}
	}

	private void paintList(Graphics gObj, int x, int y) {
		int i;

		for (i = 0; i < visibleRows; ++i) {
			if (i + topIndex >= itemCount) break;

			if (i + topIndex == selectedIndex) {
				gObj.setColor(0x4dffe9);
				// The bar starts one pixel left of the text and stays clear of the row gap.
				gObj.fillRect(x + indentWidth - 1, y + i * lineHeight, contentWidth - indentWidth + 1, lineHeight - 1);

				gObj.setColor(0x000000);
			} else {
				gObj.setColor(0x4dffe9);
			}
			gObj.drawString(itemTexts[topIndex + i], x + indentWidth, y + i * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void paintText(Graphics gObj, int x, int y) {
		int i;

		// The clip keeps image blocks that start above the view from drawing over the title.
		gObj.setClip(x, y, contentWidth, height - lineHeight);

		/* 先頭行が画像ブロックの途中なら、ブロックの開始行から描画する */
		i = 0;
		// When the top row lies inside an image block, this walks back to the block's first row
		// and draws the block higher up. One row back, it is drawn at y - lineHeight.
		if (itemElements[topIndex] == blankElement) {
			while (true) {
				--i;
				if (topIndex + i < 0) break;
				if (itemElements[topIndex + i] != blankElement) {
					paintBlock(gObj, itemElements[topIndex + i], x, y + i * lineHeight);
					break;
				}
			}
		}

		for (i = 0; i < visibleRows; ++i) {
			if (i + topIndex >= itemCount) break;

			if (itemElements[topIndex + i] == null || itemElements[topIndex + i] == blankElement) {
				gObj.setColor(itemColors[topIndex + i]);
				gObj.drawString(itemTexts[topIndex + i], x + itemOffsets[topIndex + i], y + i * lineHeight, Graphics.LEFT | Graphics.TOP);
			} else {
				paintBlock(gObj, itemElements[topIndex + i], x, y + i * lineHeight);
			}
		}

		// Restores the full-view clip for paintScrollbar.
		gObj.setClip(0, 0, width, height);
	}

	public final void paintScrollbar(Graphics gObj, int x, int y) {
		/* スクロールバーの描画 */
		int trackHeight = height - lineHeight;

		gObj.setColor(0x000066);
		gObj.fillRect(x, y, 5, height - lineHeight);

		if (scrollRange > 0) {
			// Example: trackHeight 108, 9 visible rows and 36 rows give a thumb height of 24, and
			// scrollRange is 28, so topIndex 14 puts the thumb 42 pixels down.
			int thumbHeight = trackHeight * (visibleRows - 1) / itemCount;
			if (thumbHeight < 6) thumbHeight = 6;
			int thumbTop = (trackHeight - thumbHeight) * topIndex / scrollRange;

			gObj.setColor(0x34ad9b);
			gObj.fillRect(x + 1, y + thumbTop + 1, 3, thumbHeight - 2);
		}
	}

	/**
	 * Only imageblock nodes recurse here, drawing each child at the same position; nodes with any
	 * other tag draw nothing in this method.
	 */
	final void paintBlock(Graphics gObj, HelpNode node, int x, int y) {
		if (node.tagName.compareTo("imageblock") == 0) {
			if (node.children != null) {
				int i;

				for (i = 0; i < node.children.length; ++i) {
					paintBlock(gObj, node.children[i], x, y);
				}
			}
		}
	}
}
