package com.elvelin.inventory.renderer.internal.mraid.html

/**
 * Turns a creative (a fragment or a whole page) into a page with the MRAID bridge: window.mraid,
 * which forwards the creative's calls to window.AndroidMraidInterface and takes the app's calls
 * (the mraid._* functions that MraidOutboundCommand runs).
 */
object HtmlProcessor {
    private val MRAID_BRIDGE = """
(function(){
var b=window.AndroidMraidInterface,st='loading',vw=false,pt='inline',L={},
scr={width:0,height:0},max={width:0,height:0},cur={x:0,y:0,width:0,height:0},def=null;
function fire(e,a){(L[e]||[]).slice().forEach(function(f){try{f.apply(null,a)}catch(x){}});}
window.mraid={
getVersion:function(){return '3.0';},getState:function(){return st;},isViewable:function(){return vw;},
getPlacementType:function(){return pt;},getScreenSize:function(){return scr;},getMaxSize:function(){return max;},
getCurrentPosition:function(){return cur;},getDefaultPosition:function(){return def||cur;},supports:function(){return false;},
addEventListener:function(e,f){(L[e]=L[e]||[]).push(f);},
removeEventListener:function(e,f){L[e]=f?(L[e]||[]).filter(function(g){return g!==f;}):[];},
open:function(u){b.open(String(u));},close:function(){b.close();},expand:function(){b.expand();},
useCustomClose:function(){b.useCustomClose();},unload:function(){b.unload();},rewardGranted:function(){b.rewardGranted();},
_setPlacementType:function(p){pt=p;},
_setState:function(s){st=s;fire('stateChange',[s]);},
_setViewable:function(v){vw=v;fire('viewableChange',[v]);},
_setScreenSize:function(w,h){scr={width:w,height:h};},
_setMaxSize:function(w,h){max={width:w,height:h};},
_setCurrentPosition:function(x,y,w,h){cur={x:x,y:y,width:w,height:h};if(!def)def=cur;fire('sizeChange',[w,h]);},
_fireReady:function(){fire('ready',[]);},
_fireExposureChange:function(p,r){fire('exposureChange',[p,r,null]);},
_fireAudioVolumeChange:function(p){fire('audioVolumeChange',[p]);}
};
})();
""".trimIndent()

    /**
     * [omRequired] would add the measurement SDK's service script; that script is a file the SDK
     * hands to its integrators and is not part of this code, so the page gets the bridge only.
     */
    @Suppress("UNUSED_PARAMETER")
    fun prepareMraidHtml(content: String, omRequired: Boolean): String {
        val bridge = "<script>$MRAID_BRIDGE</script>"
        val headTag = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(content)
        return when {
            headTag != null -> content.replaceRange(headTag.range.last + 1, headTag.range.last + 1, bridge)
            Regex("<html", RegexOption.IGNORE_CASE).containsMatchIn(content) -> bridge + content
            else -> "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width," +
                "initial-scale=1,user-scalable=no\"/>$bridge<style>body{margin:0;padding:0}</style></head>" +
                "<body>$content</body></html>"
        }
    }
}
