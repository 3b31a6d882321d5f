/*
 * Shows incoming topic messages as a two-level Swing tree: one node per topic name, with that
 * topic's messages under it. The panel registers itself with the controller, and handleEvent
 * passes each message event to addMessageToTree. That method finds or creates the topic node
 * through the topics map, then calls modelReload, which redraws the tree and restores the user's
 * expanded nodes and selection. Double-clicking a leaf opens a message dialog for it. emptyTopics
 * replaces the root and the map together, so the two always describe the same nodes.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BasePanel;

import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ExternalClientTreePanel extends BasePanel implements BaseEventListener
{
	private static final long serialVersionUID = 1L;
	private JTree theTree;
	private final ExternalClientController theController;
	private ExternalClientTopicTreeNode theRoot;
	/**
	 * Maps each topic name to its node under theRoot, so all messages on one topic share a single
	 * node.
	 */
	private HashMap<String, ExternalClientTopicTreeNode> theTopics;

	ExternalClientTreePanel (ExternalClientController controller)
	{
		super (ExternalClient.GREY_COLOUR);
		theController = controller;
		theController.addListener(this);
		theRoot = new ExternalClientTopicTreeNode("Root");
		theRoot.setAllowsChildren(true);
		theTree = new JTree(theRoot);
		theTree.addMouseListener
		(
			new MouseListener ()
			{
				public void mouseClicked (MouseEvent e)
				{
					if (e.getClickCount() == 2)
					{
						TreePath selPath = theTree.getPathForLocation(e.getX(), e.getY());
						if (selPath != null)
						{
							// The node comes from the current selection, not the clicked path. The
							// tree allows single selection only, so there is at most one selected
							// node.
							DefaultMutableTreeNode node = (DefaultMutableTreeNode)theTree.getLastSelectedPathComponent();
							if (node.isLeaf())
							{
								new ExternalClientMessageDialog(theController, (ExternalClientTopicMessageLeaf)node);
							}
						}
					}
				}
				public void mouseEntered (MouseEvent e) { }
				public void mouseExited (MouseEvent e) { }
				public void mousePressed (MouseEvent e) { }
				public void mouseReleased (MouseEvent e) { }
			}
		);
		theTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		theTree.setRootVisible(false);
		layoutPanel();
		theTopics = new HashMap<String, ExternalClientTopicTreeNode>();
	}

	private void layoutPanel ()
	{
		GridBagConstraints gBC = getBaseConstraints();
		gBC.fill = GridBagConstraints.BOTH;
		gBC.weightx = 0.5;
		gBC.weighty = 0.5;

		add(theTree, gBC);
	}

	void emptyTopics ()
	{
		// A new root needs a new model, because reload() would only redraw the old root. The map
		// is reset at the same time so that no stale topic points into the discarded tree.
		theTopics = new HashMap<String, ExternalClientTopicTreeNode>();
		theRoot = new ExternalClientTopicTreeNode("Root");
		theRoot.setAllowsChildren(true);
		theTree.setModel(new DefaultTreeModel(theRoot));
		theTree.invalidate();
	}

	private void addMessageToTree (TopicMessage message)
	{
		ExternalClientTopicTreeNode node;
		String topic = message.getTopicName();
		// A topic seen for the first time gets a new node. For example, two messages on topic "A"
		// give one "A" node holding both messages.
		node = theTopics.get(topic);
		if (node == null)
		{
			node = new ExternalClientTopicTreeNode(topic);
			node.addChild(message);
			theRoot.add(node);
			theTopics.put(topic, node);
		}
		else
		{
			node.addChild(message);
		}
		modelReload();
	}

	private void modelReload ()
	{
		// DefaultTreeModel.reload() collapses every node below the root. Expanded paths and the
		// selection must therefore be captured before the reload.
		ArrayList<TreePath> expandedList = new ArrayList<TreePath>();
		TreePath selectedPath = theTree.getSelectionPath();

		for (int treeRow=0; treeRow < theTree.getRowCount(); treeRow++)
		{
			if (theTree.isExpanded(treeRow))
			{
				expandedList.add(theTree.getPathForRow(treeRow));
			}
		}

		DefaultTreeModel model = (DefaultTreeModel)theTree.getModel();
		model.reload();

		// Expanded nodes are restored by path, so rows added by the new message do not shift
		// which nodes are opened.
		for (TreePath treePath : expandedList)
		{
			theTree.expandPath(treePath);
		}

		if(selectedPath != null)
		{
			theTree.setSelectionPath(selectedPath);
		}
	}

	public void handleEvent(BaseEvent ev)
	{
		// Every event is cast to ExternalClientEvent. Only action 10 is handled; all other actions
		// are ignored.
		int action = ((ExternalClientEvent)ev).getAction();

		switch(action)
		{
			// message received
			case 10 :

				ExternalClientMessageEvent messageEvent = (ExternalClientMessageEvent)ev;
				addMessageToTree(messageEvent.getMessage());
		}
	}
}
