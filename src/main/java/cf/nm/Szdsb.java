/*
 * One step of the start-up flow, run against an ActivityAssist.
 */
package cf.nm;

public interface Szdsb {
    void process(ActivityAssist assist);
}
