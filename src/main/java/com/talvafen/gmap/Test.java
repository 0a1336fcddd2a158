/*
 * Builds a desktop window for picking an area, zoom levels and a target directory, then runs a
 * GMap download. The left panel holds four bound fields, twenty zoom check boxes, the directory
 * field and the start, pause and stop buttons. The right side is an embedded browser showing
 * gmap.html, whose page can fill the bound fields through the SWTText callback. Start checks the
 * input, configures the GMap, asks for confirmation, starts it and watches progress from a
 * separate thread until the pool terminates. The constructor builds every widget and then runs the
 * event loop until the window closes.
 */
package com.talvafen.gmap;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Test {
	private Display 显示;

	private Shell 外壳;

	private Label 状态栏;

	private Label 版本;

	private Browser 浏览器;

	private Text 东_输入;

	private Text 南_输入;

	private Text 西_输入;

	private Text 北_输入;

	private Button[] 选择级别;

	private Text 目录;

	private DirectoryDialog 选择目录;

	private Button 开始;

	private GMap gmap;

	public Test() {
		gmap = new GMap();

		显示 = new Display();
		外壳 = new Shell(显示);
		外壳.setText("离线地图下载器");
		外壳.setImage(new Image(显示,
				Test.class.getResourceAsStream("/gmap.png")));

		FormLayout 外壳_布局 = new FormLayout();
		外壳.setLayout(外壳_布局);

		// 状态栏
		状态栏 = new Label(外壳, SWT.NONE);
		// The status label sits in the bottom 24 pixels and stops 200 pixels short of the right
		// edge, leaving room for the right-aligned version label in the same row.
		FormData 状态栏_位置 = new FormData();
		状态栏_位置.left = new FormAttachment(0, 0);
		状态栏_位置.right = new FormAttachment(100, -200);
		状态栏_位置.top = new FormAttachment(100, -24);
		状态栏_位置.bottom = new FormAttachment(100, 0);
		状态栏.setLayoutData(状态栏_位置);

		// 版本
		版本 = new Label(外壳, SWT.RIGHT);
		版本.setText("contact@mail.example");
		FormData 版本_位置 = new FormData();
		版本_位置.left = new FormAttachment(0, 0);
		版本_位置.right = new FormAttachment(100, 0);
		版本_位置.top = new FormAttachment(100, -24);
		版本_位置.bottom = new FormAttachment(100, 0);
		版本.setLayoutData(版本_位置);

		// 分割面板
		SashForm 分割 = new SashForm(外壳, SWT.HORIZONTAL);
		FormData 分割_位置 = new FormData();
		分割_位置.left = new FormAttachment(0, 3);
		分割_位置.right = new FormAttachment(100, -3);
		分割_位置.top = new FormAttachment(0, 0);
		// The split panel leaves 25 pixels at the bottom for the status row.
		分割_位置.bottom = new FormAttachment(100, -25);
		分割.setLayoutData(分割_位置);

		// 操作面板
		Composite 操作面板 = new Composite(分割, SWT.NONE);
		GridLayout 操作面板_布局 = new GridLayout(1, true);
		操作面板.setLayout(操作面板_布局);

		// 范围
		Group 范围 = new Group(操作面板, SWT.NONE);
		范围.setText("范围");
		GridLayout 范围_布局 = new GridLayout(2, false);
		范围.setLayout(范围_布局);

		Label 东 = new Label(范围, SWT.NONE);
		东.setText("东");

		东_输入 = new Text(范围, SWT.NONE);
		东_输入.setText("");

		Label 南 = new Label(范围, SWT.NONE);
		南.setText("南");

		南_输入 = new Text(范围, SWT.NONE);
		南_输入.setText("");

		Label 西 = new Label(范围, SWT.NONE);
		西.setText("西");

		西_输入 = new Text(范围, SWT.NONE);
		西_输入.setText("");

		Label 北 = new Label(范围, SWT.NONE);
		北.setText("北");

		北_输入 = new Text(范围, SWT.NONE);
		北_输入.setText("");

		Button 选择范围 = new Button(范围, SWT.NONE);
		选择范围.setText("选择范围");
		选择范围.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// 当前可视区域的范围经纬度
				浏览器.execute("_draw();");
			}
		});

		// 级别
		Group 级别 = new Group(操作面板, SWT.NONE);
		级别.setText("级别");
		GridLayout 级别_布局 = new GridLayout(4, false);
		级别.setLayout(级别_布局);

		// Check box i is labelled with the number i, 0 through 19; the start handler parses that
		// label back into the zoom level.
		选择级别 = new Button[20];
		for (int i = 0; i < 20; i++) {
			选择级别[i] = new Button(级别, SWT.CHECK);
			选择级别[i].setText(String.valueOf(i));
		}

		// 储存
		Group 储存 = new Group(操作面板, SWT.NONE);
		储存.setText("储存");
		GridLayout 储存_布局 = new GridLayout(1, false);
		储存.setLayout(储存_布局);

		选择目录 = new DirectoryDialog(外壳, SWT.NONE);

		目录 = new Text(储存, SWT.NONE);
		// Defaults to the directory the program runs from.
		目录.setText(Parameter.getPath());

		Button 更改目录 = new Button(储存, SWT.NONE);
		更改目录.setText("更改目录");
		更改目录.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The chosen directory is read from the dialog's filter path after it closes.
				选择目录.open();

				目录.setText(选择目录.getFilterPath());
			}
		});

		// 下载
		Group 下载 = new Group(操作面板, SWT.NONE);
		下载.setText("下载");
		GridLayout 下载_布局 = new GridLayout(3, false);
		下载.setLayout(下载_布局);

		开始 = new Button(下载, SWT.NONE);
		开始.setText("开始");
		开始.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {

				// 记录所选级别数
				int size = 0;
				// The first pass counts the ticked boxes so the second can fill an array of
				// exactly that length, in ascending zoom order.
				for (int i = 0; i < 选择级别.length; i++) {
					if (选择级别[i].getSelection()) {
						size += 1;
					}
				}
				// 保存级别
				int[] zoom = new int[size];
				size = 0;
				for (int i = 0; i < 选择级别.length; i++) {
					if (选择级别[i].getSelection()) {
						zoom[size++] = Integer.parseInt(选择级别[i].getText());
					}
				}

				// 检查输入
				if (东_输入.getText().equals("") || 西_输入.getText().equals("")
						|| 南_输入.getText().equals("")
						|| 北_输入.getText().equals("")) {
					// 提示框以主窗口为父窗口，不再每次新建 Shell
					MessageBox 提示 = new MessageBox(外壳, SWT.ICON_WARNING);
					提示.setText("提示");
					提示.setMessage("请选择范围");
					提示.open();

					状态栏.setText("请选择范围");
					return;
				} else if (目录.getText().equals("")) {
					// The checks run in order (range, then directory, then zoom), and only the
					// first problem found is shown.
					MessageBox 提示 = new MessageBox(外壳, SWT.ICON_WARNING);
					提示.setText("提示");
					提示.setMessage("请选择存储目录");
					提示.open();

					状态栏.setText("请选择存储目录");
					return;
				} else if (zoom.length == 0) {
					MessageBox 提示 = new MessageBox(外壳, SWT.ICON_WARNING);
					提示.setText("提示");
					提示.setMessage("请选择级别");
					提示.open();

					状态栏.setText("请选择级别");
					return;
				}

				// 保存参数
				gmap.setThread(Parameter.THREAD_COUNT);
				gmap.setRound(Parameter.ROUND_COUNT);
				gmap.setZoom(zoom);
				// The top corner is built as west,north and the bottom as east,south, the order
				// GMap parses into its two corners.
				gmap.setTop(new StringBuilder(西_输入.getText()).append(",")
						.append(北_输入.getText()).toString());
				gmap.setBottom(new StringBuilder(东_输入.getText()).append(",")
						.append(南_输入.getText()).toString());
				gmap.setUrl(Parameter.DOWNLOAD_MAP_URL);
				gmap.setPath(目录.getText());

				// 范围不是数字时提示，不让异常结束窗口
				int 数量;
				try {
					// size parses the bounds, so text that is not a number fails here and is
					// reported instead of reaching start, which parses the same strings again.
					数量 = gmap.size();
				} catch (RuntimeException e) {
					MessageBox 提示 = new MessageBox(外壳, SWT.ICON_WARNING);
					提示.setText("提示");
					提示.setMessage("请输入正确的范围");
					提示.open();

					状态栏.setText("请输入正确的范围");
					return;
				}

				// 显示提示信息
				MessageBox 提示 = new MessageBox(外壳, SWT.YES | SWT.NO);
				提示.setText("是否开始下载");
				// The estimate multiplies the tile count by 22 and divides by 1024 with integer
				// division at each step, so small downloads show 0M and 0G.
				提示.setMessage(new StringBuilder("下载数量：").append(数量)
						.append(" 下载大小：").append(数量 * 22).append("k, ")
						.append(数量 * 22 / 1024).append("M, ")
						.append(数量 * 22 / 1024 / 1024).append("G")
						.toString());
				if (提示.open() == SWT.NO) {
					return;
				}

				// 开始下载
				gmap.start();
				// The button stays disabled until the watcher thread sees the pool terminate, or
				// until pause or stop re-enables it.
				开始.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Posts status updates to the UI thread until the pool terminates; each
						// update waits until the window has run it, so none pile up.
						do {
							显示.syncExec(new Runnable() {
								@Override
								public void run() {
									String total = new StringBuilder("下载数量：")
											.append(gmap.getTotal())
											.append(" 下载大小：")
											.append(gmap.getTotal() * 22)
											.append("k, ")
											.append(gmap.getTotal() * 22 / 1024)
											.append("M, ")
											.append(gmap.getTotal() * 22 / 1024 / 1024)
											.append("G").toString();

									状态栏.setText(new StringBuilder(total)
											.append(" 进度：").append("第 ")
											.append(gmap.getCurrent())
											.append(" 个，").append("总 ")
											.append(gmap.getTotal())
											.append(" 个，").append("失败 ")
											.append(gmap.getFailed())
											.append(" 个").toString());
								}
							});
						} while (!gmap.getPool().isTerminated());

						// The pool terminates only after GMap has called shutdown and every batch
						// has finished, or after shutdownNow; asyncExec is used because this
						// thread is not the UI thread.
						显示.asyncExec(new Runnable() {
							public void run() {
								开始.setEnabled(true);
							}
						});
					}
				}).start();
			}
		});

		Button 暂停 = new Button(下载, SWT.NONE);
		暂停.setText("暂停");
		暂停.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (gmap.getPool() != null) {
					// shutdownNow drops queued batches and interrupts running ones; pause and stop
					// do the same, and a later start makes a new pool, zeroes the counters and
					// walks all tiles again.
					gmap.getPool().shutdownNow();
				}

				开始.setEnabled(true);
			}
		});

		Button 停止 = new Button(下载, SWT.NONE);
		停止.setText("停止");
		停止.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (gmap.getPool() != null) {
					gmap.getPool().shutdownNow();
				}

				开始.setEnabled(true);
			}
		});

		// 浏览器
		浏览器 = new Browser(分割, SWT.NO_SCROLL);
		InputStream is = Test.class.getResourceAsStream("/gmap.html");
		try {
			// 读出整个页面，按 GBK 解码
			byte[] b = is.readAllBytes();
			is.close();

			浏览器.setText(new String(b, "GBK"));
		} catch (IOException e) {
			String 路径 = new StringBuilder(Parameter.getPath()).append(
					"\\gmap.html").toString();
			浏览器.setUrl(路径);
		}

		new BrowserFunction(浏览器, "SWTText") {
			public Object function(Object[] arguments) {
				// 回调当前范围经纬度
				东_输入.setText((String) arguments[0]);
				南_输入.setText((String) arguments[1]);
				西_输入.setText((String) arguments[2]);
				北_输入.setText((String) arguments[3]);

				return arguments;
			}
		};
		浏览器.addStatusTextListener(new StatusTextListener() {
			public void changed(StatusTextEvent event) {
				// The page's status text is mirrored to the status bar with a leading space.
				状态栏.setText(new StringBuilder(" ").append(event.text)
						.toString());
			}
		});

		浏览器.setVisible(true);

		// 布局分割
		分割.setWeights(new int[] { 1, 3 });

		外壳.pack();
		外壳.open();

		// Dispatches pending events and sleeps when there are none, until the window is disposed;
		// the display is then released.
		while (!外壳.isDisposed()) {
			if (!显示.readAndDispatch())
				显示.sleep();
		}
		显示.dispose();
	}

	public static void main(String[] args) {
		// The constructor returns only after the window has been closed.
		new Test();
	}
}
