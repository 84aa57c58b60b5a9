package com.valtano.util;

public class GraphUtils
{

    /**
     * Edge arrays start at 5 slots and double when full; each count holds the number of live
     * edges.
     */
    public static class Vertex
    {
        public Object _data;

        // Outgoing edges - edges that point to other vertices
        int _outEdgeCount;

        // Points to edges to which it goes (this vertex is the
        // vert1 of the out edge).
        Edge[] _outEdges = new Edge[5];

        // Incoming edges - edges that come from other vertices
        int _inEdgeCount;

        Edge[] _inEdges = new Edge[5];

        class Edge
        {
            // The edge goes from vert1 to vert2
            Vertex _vert1;

            Vertex _vert2;
        }

        Vertex(Object data)
        {
            _data = data;
        }

        /**
         * Records one edge from this vertex to other in both vertices; repeated calls add
         * duplicate edges.
         */
        void addEdge(Vertex other)
        {
            Edge edge = new Edge();
            edge._vert1 = this;
            edge._vert2 = other;

            // Add an out edge
            if (_outEdges.length <= _outEdgeCount)
            {
                Edge[] newEdges = new Edge[_outEdges.length * 2];
                System.arraycopy(_outEdges, 0, newEdges, 0, _outEdges.length);
                _outEdges = newEdges;
            }

            _outEdges[_outEdgeCount++] = edge;

            // Add an in edge
            if (other._inEdges.length <= other._inEdgeCount)
            {
                Edge[] newEdges = new Edge[other._inEdges.length * 2];
                System.arraycopy(other._inEdges, 0, newEdges, 0, other._inEdges.length);
                other._inEdges = newEdges;
            }

            other._inEdges[other._inEdgeCount++] = edge;
        }

        void deleteInEdges()
        {
            if (_inEdgeCount == 0)
                return;

            // Removing each incoming edge from its source lets that source reach zero outgoing
            // edges and be sorted.
            for (int i = 0; i < _inEdgeCount; i++)
            {
                Edge edge = _inEdges[i];
                edge._vert1.deleteOutEdge(edge);
            }

            _inEdgeCount = 0;

        }

        // Delete an out edge - vertex has been sorted out
        void deleteOutEdge(Edge edge)
        {

            // Deleted edges leave null holes, so the whole array is searched rather than just the
            // first count entries.
            for (int i = 0; i < _outEdges.length; i++)
            {
                if (edge == _outEdges[i])
                {
                    _outEdges[i] = null;

                    _outEdgeCount--;
                    break;
                }
            }

        }

    }

    /**
     * Sorts a graph (represented as a set of vertices).
     * 
     * @param verts
     *            the vertices of the graph, null entries are skipped
     * @return the vertices in topological order, vertices without outgoing edges first.
     */

    public static Vertex[] topoSort(Vertex[] verts)
    {

        // The sorted vertices
        Vertex[] sortedVerts = new Vertex[verts.length];

        // Flags for the vertices that are deleted
        boolean[] deletedVerts = new boolean[verts.length];

        // Next entry within the sorted vertices
        int sortedInd = 0;

        // The graph must be acyclic: a vertex on a cycle never reaches zero outgoing edges, and
        // the passes would not end.
        boolean empty = false;
        while (!empty)
        {
            empty = true;
            for (int i = 0; i < verts.length; i++)
            {
                Vertex vert = verts[i];
                if (vert == null)
                {
                    continue;
                }

                if (deletedVerts[i])
                {
                    continue;
                }

                empty = false;

                // If we have no outgoing edges, then we can sort it
                // out.
                if (vert._outEdgeCount == 0)
                {
                    // A vertex is placed only after all its targets, so targets always come before
                    // their sources.
                    sortedVerts[sortedInd++] = vert;
                    vert.deleteInEdges();
                    deletedVerts[i] = true;
                }
            }
        }

        // Each null entry in verts leaves one null slot at the end of the result.
        return sortedVerts;
    }

}
