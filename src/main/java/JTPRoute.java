/**
 * Holds a route that the pathfinder found between two node indices as an ordered array of
 * segments; toString joins the segments' text into a bracketed, comma-separated list.
 */
public class JTPRoute {
    // a route as calculated by the pathfinder

    public int startND;
    public int endND;
    public JTPRouteSeg[] routeSegs;
    
    public JTPRoute(int startND, int endND, JTPRouteSeg[] routeSegs) {
        this.startND = startND;
        this.endND = endND;
        this.routeSegs = routeSegs;
    }

    @Override
    public String toString() {
        String str = "[";
        for (int i=0; i<routeSegs.length; i++) {
            str+=routeSegs[i].toString();
            str+=(i==routeSegs.length-1?"]":", ");
        }
        return str;
    }
}
