package com.fentanix.deployment.common;

/**
 * The interface DeploymentTree requires nodes to implement
 */
public interface ITreeNodeAdapter
{
    /**
     * Labels can be resource ids or strings.
     */
    public enum LabelType
    {
        LABEL_RESOURCE_ID, LABEL_STRING,
    };

    /**
     * Represents text string in a tree.
     */
    public class Label
    {
        public LabelType labelType; // indicates how labelValue should be
                                    // interpreted
        public String labelValue; // label from the tree node, could be a
                                  // resource id (ROD_*)

        /**
         * Constructor for the node label
         * @param labelType
         *            indicates how labelValue should be interpreted
         * @param labelValue
         *            label from the tree node, could be a resource id (ROD_*)
         */
        public Label(LabelType labelType, String labelValue)
        {
            this.labelType = labelType;
            this.labelValue = labelValue;
        }
    }

    /**
     * Gets the parent of the node
     * @return parent
     */
    public Object getParent();

    /**
     * Gets the node information needed to create a Label on the tree node
     * @return the label of the node
     */
    public Label getLabel();

    /**
     * Gets the icon associated with the node
     * @return the resource id for the icon associated with the node
     */
    public String getIconId();

    /**
     * Gets the children of the node
     * @return the children of the node
     */
    public Object[] getChildren();
}
