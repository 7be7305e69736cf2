package datastore;

import gui.StringWrappingInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import util.NumberUtils;

/**
 * Lays out nodes between top and base (top numerically smaller), giving each room for its label
 * and shrinking or shifting neighbours when they collide.
 */
public class CollisionAvoider
   {
   /**
    * Borrowing direction used by pack; any value other than PREF_TOP or PREF_BOTTOM acts as
    * PREF_CENTER.
    */
   public static final int PREF_CENTER = 1;
   public static final int PREF_TOP = 2;
   public static final int PREF_BOTTOM = 3;

   public static final int MAX_PRIORITY = 10;
   public static final int MIN_PRIORITY = 1;
   public static final int DATA_SPACE = 10;

   Vector nodeVector;
   Vector filterVector;

   double top;
   double base;

   // Node class - a single chunk of the data store row - in this case, time
   public static class Node implements Comparator
      {
      public Datapoint dp;
      public double calcTop; // the displayed top, incl. any tabs
      public double calcBase; // the displayed base, incl. any tabs
      public double origTop; // the true datapoint top
      public double origBase; // the true datapoint base
      public double origTopAge; // the true datapoint top age
      public double origBaseAge; // the true datapoint base age
      public StringWrappingInfo swi;
      public double constHeight; // the height of all extra stuff that is displayed on the timeline
      public double freeSpace;
      public boolean allowFlip;
      public Vector<Node> mergedNodes;
      public boolean disableZoneLabelAutoScaling;

      public Node(Datapoint dp, double top, double base, double topAge, double baseAge, 
                  StringWrappingInfo swi, double constHeight)
         {
         this.dp = dp;
         this.origBase = base;
         this.origTop = top;
         this.origTopAge = topAge;
         this.origBaseAge = baseAge;
         this.swi = swi;
         this.constHeight = constHeight;
         this.freeSpace = 0;
         // NaN until scaleToFit or pack lays the node out.
         calcBase = Double.NaN;
         calcTop = Double.NaN;
         
         allowFlip = false;
         this.disableZoneLabelAutoScaling = false;
         }

      /**
       * Negative free space means the node overflows, and then it lends nothing.
       */
      public double lendableFreeSpace()
         {
         return Math.max(0, freeSpace);
         }

      public boolean hasTabUp() 
         {
         return !NumberUtils.isEqual(origTop, calcTop);
         }

      public boolean hasTabDown() 
         {
         return !NumberUtils.isEqual(origBase, calcBase);
         }
   
      public double getOrigHeight()
         {
         return origBase - origTop;
         }

      public double getCalcHeight()
         {
         return calcBase - calcTop;
         }

      public double getLabelHeight() 
         {
         if ( swi == null )
            return 0;

         return swi.getHeight();
         }


      public double getConstHeight() 
         {
         return constHeight;
         }

      public void rewrap(double width)
         {
         if (swi == null) 
            return;
            
         swi.rewrap(width);
         }

      public void scale(double factor, double windowWidth ) 
         {
         if (swi == null) 
               return;
         
         // With auto-scaling disabled the label keeps its size and wrap, so the node may stay
         // overflowing.
         if ( !disableZoneLabelAutoScaling ) 
            {
            swi.scale(factor);
            swi.rewrap(windowWidth);
            }
         }

      /**
       * Keeps the other orientation when it fits origHeight better or wraps to fewer lines, unless
       * the flipped wrap lacks clean breaks. Both heights include constHeight. Returns true only
       * when swi was replaced, so callers must recompute freeSpace.
       */
      public boolean flipIfItHelps(double width) 
         {
         if (!allowFlip) 
            return false;

         // don't flip if there's no advantage
         if (swi == null 
               || ((swi.s.getNumLines() <= 1) && (swi.s.getSourceText().length() <= 1)) 
               || (((swi.s.getVis(0).length() <= 1) && (swi.s.getSourceText().length() <= 1)) )
               ) 
            return false;
          

         StringWrappingInfo orig = swi;
         StringWrappingInfo flipped = new StringWrappingInfo(swi);
         flipped.flipOrientation();
         flipped.rewrap(width);
         
         // now for the logic to decide which way to go
         boolean shouldFlip = false;
         
         double oldHeight = orig.getHeight() + constHeight;
         double newHeight = flipped.getHeight() + constHeight;

         // prefer flipped if it reduces probability of squishing
         if ( newHeight < this.getOrigHeight() ) 
            {
            // ok, it would reduce probability of squishing
            // but we don't want to introduce a gratuitous potential for squishing
            if ( oldHeight >= this.getOrigHeight() || (orig.cleanBreaks==false && flipped.cleanBreaks==true) )
               shouldFlip = true;
            }   
         
         if ( newHeight < this.getOrigHeight() && flipped.getNumLines() < orig.getNumLines() ) 
            {
            // prefer the way that doesn't have newly inserted line breaks
            shouldFlip = true;
            }
         
         if ( newHeight < oldHeight && flipped.getNumLines() < orig.getNumLines() ) 
            {
            // prefer the way with less lines
            shouldFlip = true;
            }
         
         if ( oldHeight > this.getOrigHeight() && newHeight < this.getOrigHeight() ) 
            {
            // prefer no squishing
            shouldFlip = true;
            }
         
         // but the golden override is if we had to do a gratuitous line break when flipped,
         // and didn't before, don't do it
         if ( flipped.cleanBreaks == false )
            shouldFlip = false;
          
         if ( shouldFlip ) 
            {
            swi = flipped;
            }
         
         return shouldFlip;
         }

      public Node() { }

      /**
       * Orders by origBase ascending, treating bases within 1e-06 as equal; non-Node arguments
       * compare equal. A no-arg Node is used as this comparator in the sorts.
       */
      public int compare(Object o1, Object o2)
         {
         if (!(o1 instanceof Node && o2 instanceof Node))
            return 0;

         Node p1 = (Node) o1;
         Node p2 = (Node) o2;

         double val = p1.origBase - p2.origBase;
         if (val < .000001 && val > -.000001) return 0;
         if (val < 0) return -1;
         else return 1;
         }
      }

   /**
    * Higher priority first; equal priorities fall back to origBase ascending.
    */
   class PriorityComp extends Node implements Comparator
      {
      public int compare(Object o1, Object o2)
         {
         if (!(o1 instanceof Node && o2 instanceof Node))
            return 0;

         Node p1 = (Node) o1;
         Node p2 = (Node) o2;

         double val = p1.dp.priority - p2.dp.priority;
         if (val == 0)
            return super.compare(o1, o2);
         if (val > 0) return -1;
         else return 1;
         }
      }

   double lineWidth = 1;
   double regWidth; // width of one line in the normal font
   double crunchWidth; // width of one line in the crunched font
   
   public boolean disableZoneLabelAutoScaling = false; // applied to all Nodes added after this is set
   
   int prefBorrowDir = PREF_CENTER;

   boolean allowFlip = false;


   public CollisionAvoider(double top, double base, double lineWidth, double regWidth, double crunchWidth)
      {
      nodeVector = new Vector<Node>();
      this.top = top;
      this.base = base;
      this.lineWidth = lineWidth;
      this.regWidth = regWidth;
      this.crunchWidth = crunchWidth;
      }

   public void setWidths(double regWidth, double crunchWidth)
      {
      this.regWidth = regWidth;
      this.crunchWidth = crunchWidth;
      }

   public void setPrefBorrowDir(int newDir)
      {
      prefBorrowDir = newDir;
      }

   public Node getAt(int i)
      {
      return (Node) nodeVector.get(i);
      }

   public int getNumNodes()
      {
      return nodeVector.size();
      }

   public boolean getAllowFlip()
      {
      return allowFlip;
      }
      
   public void setAllowFlip(boolean b)
      {
      allowFlip = b;
      }

   public void add(Datapoint dp, double top, double base, double topAge, double baseAge, StringWrappingInfo swi)
      {
      add(dp, top, base, topAge, baseAge, swi, 0.0);
      }
   
   public void add(Datapoint dp, double top, double base, double topAge, double baseAge, StringWrappingInfo swi, double constHeight) 
      {
      Node n = new Node(dp, top, base, topAge, baseAge, swi, constHeight);
      if ( disableZoneLabelAutoScaling  ) 
         {
         n.disableZoneLabelAutoScaling = true;
         }
      // Both flags are copied at add time, so later setter calls affect only nodes added
      // afterwards.
      n.allowFlip = allowFlip;
      nodeVector.add(n);
      }



   /**
    * Thins nodes by origBase: a node within 30 of the last kept base is removed and attached to
    * the mergedNodes of the next kept node. The first node is always kept and never compared, and
    * currBase starts at 0. Example: bases 10, 25, 50, 70, 75, 120 keep 10, 50 (merged 25) and 120
    * (merged 70, 75). Skipped nodes after the last kept one are attached to none.
    */
   public void blockFilter()
      {
      if (nodeVector.size() < 1)
         return;

      Node[] ageN = new Node[nodeVector.size()];
      Vector skippedNodes = new Vector();

      Collections.sort(nodeVector, new Node());
      nodeVector.toArray(ageN);
      //sort nodeVector by age
      filterVector = new Vector();
      double currBase = 0;

      for (int i = 1; i < ageN.length; i++)
         {
         // for each child node
         if (ageN[i].origBase - currBase <= 30)
            {
            // if there is less than a minimum gap filter it out, and add it to
            // the skipped list
            skippedNodes.add(ageN[i]);
            nodeVector.remove(ageN[i]);
            }
         else
            {
            // else there is enough space so this row should contain all
            // skipped items
            ageN[i].mergedNodes = new Vector();
            ageN[i].mergedNodes.addAll(skippedNodes);
            skippedNodes.removeAllElements();
            // then we record the base of this row to work with next
            currBase = ageN[i].origBase;
            }
         }

      }

   /**
    * Keeps every node of the highest priority present. Then, one priority level lower per pass, it
    * adds nodes that fit in the gaps between kept nodes with DATA_SPACE clearance. Nodes never
    * placed are dropped. The scan starts at 10, so priorities are expected in
    * MIN_PRIORITY..MAX_PRIORITY.
    */
   public void filter()
      {
      if (nodeVector.size() < 1)
         return;

      int Priority = 0;
      Node[] ageN = new Node[nodeVector.size()];
      Node[] priN = new Node[nodeVector.size()];

      Collections.sort(nodeVector, new Node());
      nodeVector.toArray(ageN);
      // nodeVector stays in this priority order, since only removals follow, and iterFill's early
      // break relies on that.
      Collections.sort(nodeVector, new PriorityComp());
      nodeVector.toArray(priN);

      filterVector = new Vector();

      int j, i;
      // find highest priority present
      for (j = 10; j >= 1; j--)
         {
         Priority = j;
         for (i = 0; i < priN.length; i++)
            {
            if (priN[i].dp.priority != Priority)
               break;
            filterVector.add(priN[i]);
            nodeVector.remove(priN[i]);

            }
         if (i > 0)
            break; // break if you found something
         }

      // run helper method iterFill for each section from top to the first of
      // this priority
      // & between all of them
      Node[] nodeArr;
      while (nodeVector.size() > 0 && Priority > 0)
         {
         Priority--;

         nodeArr = new Node[filterVector.size()];
         Collections.sort(filterVector, new Node());
         filterVector.toArray(nodeArr);

         iterFill(top, nodeArr[0].origTop - DATA_SPACE, Priority);
         for (i = 0; i < nodeArr.length - 1; i++)
            {

            iterFill(nodeArr[i].origBase + DATA_SPACE, nodeArr[i + 1].origTop - DATA_SPACE, Priority);

            }

         // After the loop i is the last index, so this is the gap from the last kept node to base.
         iterFill(nodeArr[i].origBase + DATA_SPACE, base, Priority);
         }
      nodeVector.removeAllElements();
      nodeVector.addAll(filterVector);
      }

   // helper method for filter
   void iterFill(double top, double base, int priority)
      {
      if (nodeVector.size() < 1)
         {
         return;
         }
      if (base - top < 1)
         {
         return;
         }
      if (priority < 1)
         {
         return;
         }

      Node[] nodeArray = new Node[nodeVector.size()];
      nodeVector.toArray(nodeArray);
      int i;
      double currBase = top;
      for (i = 0; i < nodeArray.length; i++)
         {

         if (nodeArray[i].dp.priority < priority)
            break;

         if (nodeArray[i].origTop - DATA_SPACE <= currBase)
            {
            nodeVector.remove(nodeArray[i]);
            }
         else if (nodeArray[i].origBase + DATA_SPACE <= base)
            {
            filterVector.add(nodeArray[i]);
            nodeVector.remove(nodeArray[i]);
            currBase = nodeArray[i].origBase + DATA_SPACE;
            }
         else
            {
            break;
            }
         }
      }

   /**
    * Adds breaker nodes so the nodes cover top to base; gaps of 1e-06 or less are ignored. New
    * nodes are appended unsorted, so callers sort before use.
    */
   public int fillHoles() // this method will fill in all gaps between nodes
      {
      if (nodeVector.size() < 1)
         return 0;

      // sort by age
      Collections.sort(nodeVector, new Node());
      // put all the elements into an array to enable access
      Node[] nodes = new Node[nodeVector.size()];
      nodeVector.toArray(nodes);

      int addCount = 0;
      // check if there is a gap from top to the top of the first node& fill it
      if (nodes[0].origTop - 1e-06 > top)
         {
         Node n = getFillerNode(top, nodes[0].origTop, 0, nodes[0].origTopAge);
         nodeVector.add(n);
         addCount++;
         }
      // check inbetween each node
      for (int i = 0; i < nodes.length - 1; i++)
         if ((nodes[i].origBase + 1e-06) < nodes[i + 1].origTop)
            {
            Node n = getFillerNode(nodes[i].origBase, nodes[i + 1].origTop, nodes[i].origBaseAge, nodes[i + 1].origTopAge);
            nodeVector.add(n);
            addCount++;
            }
      // check the end if you need to
      if (nodes[nodes.length - 1].origBase + 1e-06 < base)
         {
         Node n = getFillerNode(nodes[nodes.length - 1].origBase, base, nodes[nodes.length - 1].origBaseAge, 999999);
         nodeVector.add(n);
         addCount++;
         }

      return addCount;
      }

   /*
    * creates a breaker node that fills the specified hole
    */
   protected Node getFillerNode(double top, double base, double topAge, double baseAge)
      {
      Datapoint p = new Datapoint();
      p.breaker = true;
      p.baseAge = baseAge;
      Node n = new Node(p, top, base, topAge, baseAge, null, 0.0);
      return n;
      }

   public void scaleToFit()
      {
      Collections.sort(nodeVector, new Node());
      Node[] nodes = new Node[nodeVector.size()];
      nodeVector.toArray(nodes);

      double curTop = top;
      int i;
      for (i = 0; i < nodes.length; i++)
         {
         Node node = nodes[i];
         double curBase = node.origBase;

         if (curBase > base)
            curBase = base;

         node.rewrap(crunchWidth);
         double nodeHeight = curBase - curTop;
         node.freeSpace = nodeHeight - node.getLabelHeight() - lineWidth - node.constHeight;

         // A flip changes the label height, so freeSpace is computed again.
         if (node.flipIfItHelps(crunchWidth))
            {
            // redo freespace calculation, since line count may have changed due to flip
            nodeHeight = curBase - curTop;
            node.freeSpace = nodeHeight - node.getLabelHeight() - lineWidth - node.constHeight;
            }

         node.calcTop = curTop;
         node.calcBase = curBase;
         curTop = curBase;
         }

      for (i = 0; i < nodes.length; i++)
         {
         // Unlike pack, each overflowing node is shrunk on its own and nothing is borrowed.
         if ( !(nodes[i].freeSpace < 0)) continue;
         // need to crunch this one
         double scaleFactor = (nodes[i].getLabelHeight() + nodes[i].freeSpace) / nodes[i].getLabelHeight();
         nodes[i].scale(scaleFactor, crunchWidth);
         recalcNodeFreeSpace(nodes, i);
         }
      }

   public void pack()
      {
      Collections.sort(nodeVector, new Node());
      Node[] nodes = new Node[nodeVector.size()];
      nodeVector.toArray(nodes);

      // Each node spans from the previous node's base to its own origBase, clipped to base, so its
      // origTop is ignored and a gap above it becomes its own space. This needs the sort by
      // origBase.
      double curTop = top;
      int i;
      for (i = 0; i < nodes.length; i++)
         {
         Node node = nodes[i];
         double curBase = node.origBase;
         if (curBase > base)
            curBase = base;

         node.rewrap(crunchWidth);
         double nodeHeight = curBase - curTop;
         node.freeSpace = nodeHeight - node.getLabelHeight() - lineWidth - node.constHeight;

         if (node.flipIfItHelps(crunchWidth))
            {
            // redo freespace calculation, since line count may have changed due to flip
            nodeHeight = curBase - curTop;
            node.freeSpace = nodeHeight - node.getLabelHeight() - lineWidth - node.constHeight;
            }
   
         node.calcTop = curTop;
         node.calcBase = curBase;
         curTop = curBase;
         }

      double totalFreeSpace = 0;
      double totalVariable = 0;
      double totalConst = 0;
      for (i = 0; i < nodes.length; i++)
         {
         totalFreeSpace += nodes[i].freeSpace;
         totalVariable += nodes[i].getLabelHeight();
         totalConst += lineWidth + nodes[i].getConstHeight();
         }

      if (totalFreeSpace < 0)
         {
         // we need to crunch all of them
         double scaleFactor = Math.max((base - top) - totalConst, 0.1) / totalVariable;
         for (i = 0; i < nodes.length; i++)
            {
            nodes[i].scale(scaleFactor, crunchWidth);
            recalcNodeFreeSpace(nodes, i);
            }
         }

      // Runs top to bottom, and each borrow updates the lenders' freeSpace, so later nodes see
      // only what is left. A node still short after borrowing keeps a negative freeSpace.
      for (i = 0; i < nodes.length; ++i)
         {
         if (!(nodes[i].freeSpace < 0))
            continue;
            
         // need to borrow space from somewhere
         double neededSpace = -nodes[i].freeSpace;

         double prefTop = getPreferredFreeSpaceLeft(nodes, i);
         double prefBase = getPreferredFreeSpaceRight(nodes, i);

         double borrowTop;
         double borrowBase;
         if (prefBorrowDir == PREF_TOP) 
            {
            borrowTop = Math.min(prefTop, neededSpace);
            borrowBase = Math.min(prefBase, neededSpace - borrowTop);
            }
         else if (prefBorrowDir == PREF_BOTTOM)
            {
            borrowBase = Math.min(prefBase, neededSpace);
            borrowTop = Math.min(prefTop, neededSpace - borrowBase);
            }
         else
            {
            // PREF_CENTER:
            
            // first try splitting the need
            borrowTop = Math.min(prefTop, neededSpace / 2);
            // Example: need 6, with 10 free above and 1 below. Top first takes 3 and base 1, then
            // top is raised to 5, for 6 in all.
            borrowBase = Math.min(prefBase, neededSpace - borrowTop);
            if (borrowTop + borrowBase < neededSpace - 1e-06 ) // take the remainder from the top
               borrowTop = Math.min(prefTop, neededSpace - borrowBase);
            }

         // Still short, so nodes beyond the neighbours are drawn on. The totals exclude the
         // neighbours' shares already counted; the recursive borrow reaches the far nodes through
         // the neighbour.
         if (borrowTop + borrowBase < neededSpace - 1e-06)
            {
            double totalTop = getFreeSpaceLeft(nodes, i) - prefTop;
            double totalBase = getFreeSpaceRight(nodes, i) - prefBase;

            double totalNeededSpace = neededSpace - (borrowTop + borrowBase);

            //Remember, preferred borrowFromLeft has already NOT been counted on for extra space
            borrowTop += Math.min(totalTop, totalNeededSpace / 2);
            borrowBase += Math.min(totalBase, neededSpace - borrowTop - borrowBase);

            if (borrowTop + borrowBase < neededSpace - 1e-06)
               borrowTop += Math.min(totalTop + prefTop - borrowTop, (neededSpace - borrowTop - borrowBase)); //How far can you borrow from the top now?
            }

         if (Math.abs(borrowTop) > 1e-06)
            borrowFromLeft(nodes, i, borrowTop, true);
         if (Math.abs(borrowBase) > 1e-06)
            borrowFromRight(nodes, i, borrowBase, true);
         }
      }

   /**
    * Sum over all nodes above; 0 for the first node.
    */
   protected double getFreeSpaceLeft(Node[] nodes, int node)
      {
      if (node == 0) 
         return 0;

      double space = 0;

      for (int i = 0; i < nodes.length && i < node; i++) 
         space += nodes[i].lendableFreeSpace();

      return space;
      }

   /**
    * Only the adjacent node counts; 0 at the ends.
    */
   protected double getPreferredFreeSpaceLeft(Node[] nodes, int node)
      {
      if (node == 0 || node >= nodes.length) 
         return 0;
 
      return nodes[node - 1].lendableFreeSpace();
      }

   protected double getFreeSpaceRight(Node[] nodes, int node)
      {
      if (node + 1 >= nodes.length) 
         return 0;

      double space = 0;

      for (int i = node + 1; i < nodes.length; i++) 
         space += nodes[i].lendableFreeSpace();

      return space;
      }

   protected double getPreferredFreeSpaceRight(Node[] nodes, int node)
      {
      if (node + 1 >= nodes.length) 
         return 0;

      return nodes[node + 1].lendableFreeSpace();
      }

   /**
    * Uses the displayed span, so space gained or lent through tabs shows here; a negative result
    * means the label overflows.
    */
   protected void recalcNodeFreeSpace(Node[] nodes, int whichNode)
      {
      Node node = nodes[whichNode];
      double nodeHeight = node.calcBase - node.calcTop;
      node.freeSpace = nodeHeight - node.getLabelHeight() - lineWidth - node.constHeight;
      }

   // causes tabs
   // returns how much space was successfully borrowed
   protected double borrowFromLeft(Node[] nodes, int node, double howMuch, boolean first)
      {
      if (node < 0 || Math.abs(howMuch) < 1e-06)
         return 0;

      double borrowFromThisNode = 0;
      double borrowFromLeftNodes = 0;

      borrowFromThisNode = Math.max(0, Math.min(nodes[node].lendableFreeSpace(), howMuch));

      nodes[node].calcBase -= borrowFromThisNode;

      recalcNodeFreeSpace(nodes, node);

      if (borrowFromThisNode + 1e-06 < howMuch)
         {
         // this one lending couldn't make up the full amount, try borrowing
         // from the previous node
         borrowFromLeftNodes = borrowFromLeft(nodes, node - 1, howMuch - borrowFromThisNode, false);

         nodes[node].calcTop -= borrowFromLeftNodes;
         if (!first)
            nodes[node].calcBase -= borrowFromLeftNodes; //stops contraction
         recalcNodeFreeSpace(nodes, node);
         }
      return borrowFromThisNode + borrowFromLeftNodes;
      }

   /**
    * Mirror of borrowFromLeft. Lenders below push their top toward base by their own free space,
    * and what further nodes lend moves both edges. Only the first node grows, by moving its base.
    * It stops past the last node.
    */
   protected double borrowFromRight(Node[] nodes, int node, double howMuch, boolean first)
      {
      if (node >= nodes.length || Math.abs(howMuch) < 1e-06)
         return 0;

      double borrowFromThisNode = 0;
      double borrowFromRightNodes = 0;

      borrowFromThisNode = Math.max(0, Math.min(nodes[node].lendableFreeSpace(), howMuch));

      nodes[node].calcTop += borrowFromThisNode;

      recalcNodeFreeSpace(nodes, node);

      if (borrowFromThisNode + 1e-06 < howMuch)
         {
         // this one lending couldn't make up the full amount, try borrowing
         // from the next node
         borrowFromRightNodes = borrowFromRight(nodes, node + 1, howMuch - borrowFromThisNode, false);

         nodes[node].calcBase += borrowFromRightNodes;
         if (first == false) nodes[node].calcTop += borrowFromRightNodes;
         recalcNodeFreeSpace(nodes, node);
         }

      return borrowFromThisNode + borrowFromRightNodes;
      }
   }
