/*
 * Mutable holder pairing an int length with a PaddingNode, each set and read through
 * package-private accessors without checks.
 */
package com.rsa.jcm.ec;

class PaddingEntry {

    private int m_length;
    
    private PaddingNode m_node;
    
    void setLength(int l) {
        m_length = l;
    }
    
    int getLength() {
        return m_length;
    }
    
    void setNode(PaddingNode node) {
        m_node = node;
    }
    
    PaddingNode getNode() {
        return m_node;
    }
}
