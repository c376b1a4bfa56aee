/*
 * Declares typed getters and setters for letter-named settings, plus reset. Many members are
 * unpaired: setters such as setLongC, setLongD, setLongE and setTextF have no getter, and getters
 * such as getLongG, getLongI, getLongK and getTextE have no setter. Paired letters exist for all
 * six flags, for LongA, LongB and LongF, TextA to TextD, DataA, CountA, CountB, CountD and ShortA.
 * What reset clears is left to implementations.
 */
package com.norsavia.internal2;

public interface SettingsAccessor {
	public boolean isFlagA();
	public void setFlagA(boolean value);
	
	public void setLongA(long longA);
	public long getLongA();
	
	public void setLongB(long longB);
	public long getLongB();
	
	public void setLongC(long longC); 
	public void setLongD(long longD); 
	
	public String getTextA(); 
	public void setTextA(String textA); 
	
	public String getTextB();
	public void setTextB(String textB); 
	
	public void setLongE(long longE);
	
	public long getLongF();
	public void setLongF(long longF);
	
	public long getLongG(); 

	
	public void setDataA(byte[] dataA); 
	public byte[] getDataA(); 
	
	public boolean isFlagB(); 
	public void setFlagB(boolean value);

	public String getTextC(); 
	public void setTextC(String textC); 
	
	public String getTextD();
	public void setTextD(String textD); 
	
	public void setLongH(long longH); 
	public long getLongI(); 
		
	public boolean isFlagC();
	public void setFlagC(boolean value);
	
	public String getTextE();
	/**
	 * The getter and setter here use different letters, so they need not refer to the same value.
	 */
	public void setTextF(String textF); 
	
	public void setLongJ(long longJ);
	public long getLongK(); 
	public void setLongL(long longL);

	public int getCountA();
	public void setCountA(int countA); 
	
	/**
	 * getCountB, declared further down, is this setter's only getter.
	 */
	public void setCountB(int countB); 

	public void setLongM(long longM); 
	
	public long getLongN(); 
	
	public boolean isFlagD();
	public void setFlagD(boolean value);
	
	public boolean isFlagE();
	public void setFlagE(boolean value);
	
	public long getLongO(); 
	
	public void setLongP(long longP);
	
	/**
	 * Pairs with setCountB above; setCountC has no getter.
	 */
	public int getCountB(); 
	public void setCountC(int countC);
	
	public long getLongQ(); 
	public void setLongR(long longR); 
	public int getCountD();
	public void setCountD(int countD); 
	
	public short getShortA();
	public void setShortA(short shortA); 
	
	public int getCountE(); 
	public void setCountF(int countF);
	
	public boolean isFlagF();
	public void setFlagF(boolean value);
	
	public long getLongS(); 
	public void setLongT(long longT); 
	
	public int getCountG();
	public void setCountH(int countH);

    public void reset();
}
