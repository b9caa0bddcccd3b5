/*
 * Inherits all behaviour from appMIDlet and adds no members.
 */
package cn.valnevel.app;

public class GameMIDlet extends appMIDlet {
}
