/**
 * A singly linked list element holding three ints, chained through next.
 */
public class Node {

	Node(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	int x, y, z;
	Node next;
}
