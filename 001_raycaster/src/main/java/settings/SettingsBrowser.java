/*
 * Builds a tree from Settings: the registered option classes sorted by simple name, each with one
 * child per owner. Selecting a class or owner node fills the GMPanel with one row per option: a
 * name label, an editor chosen by the option's type, and a description. The rows are placed by a
 * table layout string whose ::key:: entries name the components added to the panel. Each editor is
 * a SettingsListener on the selected target, so these listeners are removed from the old target
 * before the panel is refilled.
 */
package settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import valnorix.GMPanel;

/**
 * Lists the registered options by class, and below each class its owners. The options of the
 * chosen class (or owner) are edited in place; Save writes all values for Settings.load to find
 * at the next start.
 */
@SuppressWarnings("serial")
public class SettingsBrowser extends JPanel {

	/**
	 * A tree entry: a class, or an owner of that class.
	 */
	private static final class Node {
		final Class<?> _cls;
		/**
		 * The class itself for a class node and the SettingsOwner for an owner node; the editors
		 * read and write the option values of this object.
		 */
		final Object _target;
		final String _label;

		Node(Class<?> cls, Object target, String label) {
			_cls = cls;
			_target = target;
			_label = label;
		}

		/**
		 * JTree shows each node by its user object's toString, so the label is the text in the
		 * tree.
		 */
		@Override
		public String toString() {
			return _label;
		}
	}

	private final String _app_name;
	private final GMPanel _options = new GMPanel();
	/**
	 * Kept so that the next selection can remove these editors as listeners from _target before it
	 * replaces _target.
	 */
	private final ArrayList<SettingsListener> _editors = new ArrayList<SettingsListener>();
	/**
	 * Null until the first selection; the listener list is then empty, so the removal loop does
	 * nothing.
	 */
	private Object _target;

	public SettingsBrowser(String app_name) {
		super(new BorderLayout());
		_app_name = app_name;

		DefaultMutableTreeNode root = new DefaultMutableTreeNode(app_name);
		ArrayList<Class<?>> classes = Settings.get_classes();
		Collections.sort(classes, new Comparator<Class<?>>() {
			public int compare(Class<?> a, Class<?> b) {
				return a.getSimpleName().compareTo(b.getSimpleName());
			}
		});
		for (Class<?> c : classes) {
			// For a class node, target and class are the same object, so its editors change the
			// class-wide values.
			DefaultMutableTreeNode cn = new DefaultMutableTreeNode(new Node(c, c, c.getSimpleName()));
			for (SettingsOwner o : Settings.get_owners(c))
				cn.add(new DefaultMutableTreeNode(new Node(c, o, o.get_name())));
			root.add(cn);
		}
		JTree tree = new JTree(root);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				Object n = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
				// The root's user object is the application name string, so selecting the root
				// leaves the panel unchanged.
				if (n instanceof Node)
					show_options((Node) n);
			}
		});

		JButton jb_save = new JButton("Save");
		jb_save.setToolTipText("Saves all options; they are loaded at the next start");
		jb_save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Settings.save(_app_name);
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(jb_save);

		JPanel north = new JPanel(new BorderLayout());
		// In the NORTH slot of a BorderLayout the rows keep their preferred height and stay at the
		// top rather than stretching.
		north.add(_options, BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.WEST);
		add(new JScrollPane(north), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(700, 450));
	}

	private void show_options(Node n) {
		for (SettingsListener l : _editors)
			Settings.remove_listener(_target, l);
		_editors.clear();
		_target = n._target;
		StringBuilder layout = new StringBuilder("<table width='100%' cellpadding='2' border='0'>");
		int i = 0;
		for (Settings.Option o : Settings.get_options(n._cls)) {
			JComponent ed;
			if (o._type == Boolean.class) {
				ed = new JBoolOptionCheckbox(_target, o._name);
				((JBoolOptionCheckbox) ed).setText(null);
			} else if (o._type == Color.class)
				ed = new JColorOption(_target, o._name);
			else if (o._type.isEnum())
				ed = new JEnumOptionComboBox(_target, o._name);
			else
				ed = new JOptionTextfield(_target, o._name, 12);
			_editors.add((SettingsListener) ed);
			JLabel name = new JLabel(o._name);
			name.setToolTipText(o._descr);
			// Each key carries the row index, so the third option uses name2, editor2 and descr2.
			_options.add("name" + i, name);
			_options.add("editor" + i, ed);
			_options.add("descr" + i, new JLabel(o._descr));
			layout.append("<tr><td anchor='west' width='1%'>::name" + i + "::</td>"
					+ "<td anchor='west' fill='horizontal' width='1%'>::editor" + i + "::</td>"
					+ "<td anchor='west' width='98%'>::descr" + i + "::</td></tr>");
			i++;
		}
		// Applied after the loop because the layout refers to the keys of the components added
		// above.
		_options.set_layout(layout.append("</table>").toString());
	}
}
