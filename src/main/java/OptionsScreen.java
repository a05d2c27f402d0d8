/**
 * Screen 24 (command 86), after name entry: the current game's high-score table with the new
 * entry highlighted.
 */
public final class OptionsScreen extends ScoreScreen
{
  public OptionsScreen(byte mode)
  {
    super(mode, false);
  }
  
  public final void enter()
  {
    super.enter();
    // newScoreRank is the rank the name entry gave the new score, or negative when none.
    int rank = ((BejeweledScreen)GameBoard.context.renderer).newScoreRank;
    if (rank >= 0)
    {
      ensureHighlight();
      WrappedText name = (WrappedText)this.screenData.getObject(4 + 2 * rank);
      this.highlight.placeAt(name, null, name.font.textWidth(name.text), -1, true);
    }
  }
}
